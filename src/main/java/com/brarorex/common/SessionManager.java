/*
 * Keeps the current session ID and the last logged-out one in static volatile fields shared across
 * threads.
 */
package com.brarorex.common;

/**
 * Tracks the current server session so that a session invalidated (e.g. after the user initiates logout) is rejected.
 * This is to ensure old pages won't trigger a login event.
 */
public class SessionManager {
    private SessionManager() {
    } // Prevent instantiation

    private static volatile String currentSessionId;
    private static volatile String invalidatedSessionId;

    public static String getSessionId() {
        return currentSessionId;
    }

    public static boolean isSessionValid(String sessionId) {
        // Does not compare against the current ID; it rejects only null, empty and the single most
        // recently invalidated ID.
        return sessionId != null && !sessionId.isEmpty() && !sessionId.equals(invalidatedSessionId);
    }

    public static void setSessionId(String sessionId) {
        currentSessionId = sessionId;
    }

    public static void invalidateCurrentSession() {
        // Only one invalidated ID is remembered; a later invalidation replaces it.
        invalidatedSessionId = currentSessionId;
        currentSessionId = "";
    }
}
