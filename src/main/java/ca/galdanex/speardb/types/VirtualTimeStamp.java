package ca.galdanex.speardb.types;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VirtualTimeStamp {
	private static final Logger log = LoggerFactory.getLogger(VirtualTimeStamp.class);

	private final ConcurrentHashMap<String, Long> vts = new ConcurrentHashMap<>();

	/**
	 * True when no entry of vtsMap exceeds ours. Missing local entries count as 0.
	 */
	private boolean greaterThanOrEqual(Map<String, Long> vtsMap) {
		return !vtsMap.entrySet().stream()
				.filter(other -> vts.getOrDefault(other.getKey(), 0L) < other.getValue())
				.findFirst().isPresent();
	}
	
	/**
	 * Blocks until this site's entry reaches value-1, so one site's updates apply in order. For
	 * example, value 5 waits for 4. It then waits until every entry of minVTS is met. An interrupt
	 * is logged and the wait resumes.
	 */
	public synchronized void waitAndUpdate(String site, long value, Map<String, Long> minVTS) {
		while (vts.getOrDefault(site, 0L) < value-1) { // wait for updates from other sites in comm-order
			try {
				wait();
			} catch (InterruptedException e) {
				log.error("Thread interrupted!", e);
			}
		}
		if (minVTS != null) {
			while (!greaterThanOrEqual(minVTS)) { // wait for updates to catch up to minVTS
				try {
					wait();
				} catch (InterruptedException e) {
					log.error("Thread interrupted!", e);
				}
			}
		}
		vts.put(site, value);
		// Wakes every waiter, since each may wait on a different site or minVTS.
		notifyAll();
	}

	/**
	 * Raises this site's entry to value and every entry to minVTS's, without waiting; no entry is
	 * ever lowered.
	 */
	public synchronized void raise(String site, long value, Map<String, Long> minVTS) {
		minVTS.forEach((other, otherValue) -> vts.merge(other, otherValue, Math::max));
		vts.merge(site, value, Math::max);
		notifyAll();
	}

	public Map<String, Long> cloneToMap() {
		return Collections.unmodifiableMap(new HashMap<>(vts));
	}
	
}
