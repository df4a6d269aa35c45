/*
 * Kind, duration and timestamps of one session row, from readSessionStatsAt.
 */
package com.midador.core;

public class SessionStats {
	public int kind;
	public int duration;
	public long firstTs;
	public long secondTs;
	public long thirdTs;
}
