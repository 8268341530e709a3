/*
 * Fills {} placeholders from left to right with the given arguments, in the SLF4J style, and
 * returns a plain string.
 */
package com.brarorex.common;

/**
 * Provides formatting utilities for log messages.
 */
public final class LogFormatter {
    private LogFormatter() {
    }

    /**
     * Formats a template string by replacing {} placeholders with the provided
     * arguments. Useful for logging with runtime values without conditional checks.
     *
     * @param template the template string with {} placeholders
     * @param args     the values to insert into the template
     * @return the formatted string
     */
    public static String format(String template, Object... args) {
        // With no arguments the template comes back unchanged, placeholders included.
        if (template == null || args == null || args.length == 0) {
            return template;
        }
        
        StringBuilder result = new StringBuilder();
        int argIndex = 0;
        int lastEnd = 0;
        int index;
        
        // Example: "a {} b {}" with the single argument 1 gives "a 1 b {}". Placeholders beyond
        // the argument count are kept literally, and extra arguments are ignored.
        while ((index = template.indexOf("{}", lastEnd)) != -1) {
            result.append(template, lastEnd, index);
            if (argIndex < args.length) {
                // A null argument is appended as the text null.
                result.append(args[argIndex++]);
            } else {
                result.append("{}");
            }
            lastEnd = index + 2;
        }
        
        result.append(template.substring(lastEnd));
        return result.toString();
    }
}
