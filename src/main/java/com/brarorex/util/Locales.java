/*
 * Parses, compares and classifies locale strings of the form language_country.
 */
package com.brarorex.util;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class Locales {

    private Locales() {

    }

    /**
     * Two nulls are equal; one null against a locale is not.
     */
    public static boolean equals(Locale locale1, Locale locale2) {
        return (locale1 == null && locale2 == null) || (locale1 != null && locale1.equals(locale2));
    }

    public static Locale fromString(String localeString) {
        Locale locale = null;
        if (localeString != null) {
            // "en_US" gives en/US; any third part, such as a variant, is dropped; "en" gives a
            // language-only locale; null returns null.
            String[] parts = localeString.split("_");
            if (parts.length >= 2) {
                locale = new Locale(parts[0], parts[1]);
            } else {
                locale = new Locale(localeString, "");
            }
        }
        return locale;
    }

    /**
     * _us, _ca is North America Letter / Legal sizes; ISO paper sizes otherwise.
     */
    public static boolean isUsingIsoPaperSizes(String locale) {
        // Null becomes ""; "en_US" lowercases to "en_us" and returns false.
        String localeString = StringUtils.trimToEmpty(locale).toLowerCase(Locale.US);
        return !localeString.endsWith("_us") && !localeString.endsWith("_ca");
    }
}
