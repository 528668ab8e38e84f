/*
 * Stand-in for the Twitter Kit SDK (not the real SDK): only the members the SDK calls.
 */
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    private volatile T activeSession;

    public T getActiveSession() { return activeSession; }

    public void setActiveSession(T session) { activeSession = session; }

    public void clearActiveSession() { activeSession = null; }
}
