/*
 * Logging facade whose level methods all funnel into sendLog with a level name; the varargs
 * overloads first expand {} placeholders through LogFormatter.
 */
package com.brarorex.common;

/**
 * Interface for logging events from a sender.
 */
public interface RemoteLog {
    String EXTRA_LEVEL = "LOG_LEVEL";
    String EXTRA_TAG = "LOG_TAG";
    String EXTRA_MESSAGE = "LOG_MESSAGE";

    default void debug(String message) {
        sendLog("DEBUG", message);
    }
    
    /**
     * A call with only a message binds to the single-argument overload, because Java prefers
     * non-varargs methods.
     */
    default void debug(String message, Object... args) {
        sendLog("DEBUG", LogFormatter.format(message, args));
    }

    default void info(String message) {
        sendLog("INFO", message);
    }
    
    default void info(String message, Object... args) {
        sendLog("INFO", LogFormatter.format(message, args));
    }

    default void warn(String msg) {
        sendLog("WARN", msg);
    }
    
    default void warn(String message, Object... args) {
        sendLog("WARN", LogFormatter.format(message, args));
    }

    default void error(String msg) {
        sendLog("ERROR", msg);
    }
    
    default void error(String message, Object... args) {
        sendLog("ERROR", LogFormatter.format(message, args));
    }

    /**
     * The only method implementers must supply; it receives the level strings DEBUG, INFO, WARN or
     * ERROR.
     */
    void sendLog(String level, String msg);
}
