package com.midador.languagematcher;

/**
 * One incoming call ringing in BTIncoming. inviteTime > 0 means ringing, 0 means timed out, and
 * -1 means ended or rejected.
 */
public class CallRecord {
	/** rowid of the session's person row (ltag 2) */
	public long rowId;
	public String rui;
	public String rugi;
	public int bearer;
	public long inviteTime;
	public String sesHandle;

	public CallRecord(long rowId, String rui, String rugi, int bearer, long inviteTime, String sesHandle) {
		this.rowId = rowId;
		this.rui = rui;
		this.rugi = rugi;
		this.bearer = bearer;
		this.inviteTime = inviteTime;
		this.sesHandle = sesHandle;
	}
}
