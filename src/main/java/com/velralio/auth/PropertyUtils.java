/*
 * Package-private helpers that write Properties with store and parse them back with load, using an
 * in-memory writer and reader.
 */
package com.velralio.auth;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

/**
 * Turns Properties into a single string and back, so User and Credential can travel in a Parcel.
 * stringToProperties(propertiesToString(p)) equals p.
 */
final class PropertyUtils {

    private PropertyUtils() {
    }

    static String propertiesToString(Properties properties) {
        StringWriter writer = new StringWriter();
        try {
            // The comment argument is null, but store still writes a date comment line, which load
            // skips.
            properties.store(writer, null);
        } catch (IOException e) {
            // A StringWriter doesn't throw IOException, but store declares it, so it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        return writer.toString();
    }

    static Properties stringToProperties(String text) {
        Properties properties = new Properties();
        // A null text, for example one read from a parcel that held null, gives empty properties
        // instead of failing.
        if (text != null) {
            try {
                properties.load(new StringReader(text));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return properties;
    }
}
