package com.velralio.auth;

import java.util.Properties;
import java.util.TreeSet;

/**
 * Turns Properties into a single string and back, so User and Credential can travel in a Parcel.
 * The format is one "key=value" line per entry, keys in sorted order, with backslash, line breaks
 * and (in keys) '=' escaped. stringToProperties(propertiesToString(p)) equals p, and the same
 * properties always give the same string.
 */
final class PropertyUtils {

    private PropertyUtils() {
    }

    static String propertiesToString(Properties properties) {
        StringBuilder buf = new StringBuilder();
        for (String key : new TreeSet<String>(properties.stringPropertyNames())) {
            escape(buf, key, true);
            buf.append('=');
            escape(buf, properties.getProperty(key), false);
            buf.append('\n');
        }
        return buf.toString();
    }

    static Properties stringToProperties(String text) {
        Properties properties = new Properties();
        if (text == null) {
            return properties;
        }
        StringBuilder key = new StringBuilder();
        StringBuilder value = new StringBuilder();
        StringBuilder current = key;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                if (next == 'n') {
                    current.append('\n');
                } else if (next == 'r') {
                    current.append('\r');
                } else {
                    // "\\" and "\=" stand for the character itself.
                    current.append(next);
                }
            } else if (c == '=' && current == key) {
                current = value;
            } else if (c == '\n') {
                properties.setProperty(key.toString(), value.toString());
                key.setLength(0);
                value.setLength(0);
                current = key;
            } else {
                current.append(c);
            }
        }
        return properties;
    }

    private static void escape(StringBuilder buf, String s, boolean isKey) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                buf.append("\\\\");
            } else if (c == '\n') {
                buf.append("\\n");
            } else if (c == '\r') {
                buf.append("\\r");
            } else if (c == '=' && isKey) {
                buf.append("\\=");
            } else {
                buf.append(c);
            }
        }
    }
}
