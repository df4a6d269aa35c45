/*
 * Counts whole seconds from a start time toward an optional limit, using millisecond times the
 * caller passes in.
 */
package com.midador.core;

public class Countdown {
	
	private int elapsed = -1;
	private long startMillis = -1;
	private int limit = -1;
	
	public int getElapsed() {
		return elapsed;
	}

	/**
	 * Returns elapsedBase plus whole seconds since start, capped at limit. Gives -1 before start
	 * is called, for millis earlier than start, or once the limit is reached. E.g. start(10000,
	 * 60) then tick(5, 25500) gives 15 + 5 = 20.
	 */
	public int tick(int elapsedBase, long millis) {
		int result = -1;
		if (startMillis != -1) {
			if (millis >= startMillis) {
				if (limit == -1 || elapsed != limit) {
					elapsed = (int)((millis - startMillis) / 1000);
					elapsed += elapsedBase;
					if (limit != -1) {
						if (elapsed > limit) {
							elapsed = limit;
						}
					}
					result = elapsed;
				}
			}
		}
		return result;
	}
	
	public long getRemainingMillis(long millis) {
		long result = (startMillis + elapsed * 1000) - millis;
		if (result < 0) {
			result = 0;
		}
		return result;
	}
	
	public void start(long startTime, int limitSeconds) {
		elapsed = 0;
		startMillis = startTime;
		limit = limitSeconds;
	}

	public int getRemaining() {
		return limit - elapsed;
	}
	
	/**
	 * Returns the change in elapsed, or 0 when tick gives -1.
	 */
	public int tickDelta(int elapsedBase, long millis) {
		int result;
		int before = elapsed;
		result = tick(elapsedBase, millis);
		if (result < 0) {
			result = 0;
		}
		else {
			result = elapsed - before;
		}
		return result;
	}
	
}
