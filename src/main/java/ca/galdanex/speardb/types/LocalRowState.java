package ca.galdanex.speardb.types;

public class LocalRowState {
	/**
	 * A primary copy starts unlocked and not partially replicated.
	 */
	public static LocalRowState newPrimaryCopy() {
		return new LocalRowState(true, false, false);
	}
	/** If more than one replication group is involved with a row, then this server is the master
	 *  node for a row in one or more of these groups.
	 */
	public final boolean primaryCopy;
	public final boolean partiallyReplicated;
	private boolean locked;
	private LocalRowState(boolean primaryCopy, boolean partiallyReplicated, boolean locked) {
		this.primaryCopy=primaryCopy;
		this.partiallyReplicated=partiallyReplicated;
		this.locked=locked;
	}
	public boolean isLocked() {
		return this.locked;
	}
	/**
	 * Returns true only if this call took the lock. While it is held, every call returns false
	 * until unlock.
	 */
	public boolean tryLock() {
		if(this.locked) {
			return false;
		} else {
			return this.locked=true;
		}
	}
	public void unlock() {
		this.locked=false;
	}
}
