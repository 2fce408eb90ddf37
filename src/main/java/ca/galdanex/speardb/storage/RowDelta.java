/*
 * Holds one update to a row together with the site and sequence number that version it.
 */
package ca.galdanex.speardb.storage;

import ca.galdanex.speardb.thrift.communication.Update;

class RowDelta {

	public final Update update;
	public final String versionSite;
	public final long versionSeqno;

	public RowDelta(Update update, String versionSite, long versionSeqno) {
		this.update = update;
		this.versionSite = versionSite;
		this.versionSeqno = versionSeqno;
	}

}
