package com.midador.adapters;

/**
 * Called with the session row id and the person's id, name and rate type.
 */
public interface AlertListener {
    void onAnswer(long sessionId, String personId, String name, int rateType);
}
