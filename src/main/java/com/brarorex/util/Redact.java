/*
 * Masks sensitive parts of strings: email domains, and JSON string values under password-like or
 * caller-given keys. Email domains are masked character by character, while JSON values become a
 * fixed "***".
 */
package com.brarorex.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Redact {

    private static final Logger logger = LoggerFactory.getLogger(Redact.class);
    private static final Pattern EMAIL_PATTERN = Pattern.compile("(?<=\\w@)[\\w-]*\\.[\\w-]+([\\w.]+)");

    /**
     * Case-insensitive: a quoted key containing "password", ':' right after it, optional spaces,
     * then a quoted value; groups 1 and 2 keep the key and the closing quote.
     */
    private static final Pattern DEFAULT_PASSWORD_FIELD_PATTERN =
            Pattern.compile("(?i)(\"[^\"]*password[^\"]*\":\\s*\")[^\"]*(\")");

    private static final Pattern DEFAULT_PASSWD_FIELD_PATTERN =
            Pattern.compile("(?i)(\"[^\"]*passwd[^\"]*\":\\s*\")[^\"]*(\")");

    public static String redactString(String input) {
        // '.' does not match line terminators, so newlines survive; otherwise the result keeps the
        // input's length.
        return input == null ? "" : input.replaceAll(".", "*");
    }

    public static String redactEmail(String input) {
        String redactedString = input;
        try {
            if (input != null && input.contains("@")) {
                StringBuffer stringBuffer = new StringBuffer();
                Matcher matcher = EMAIL_PATTERN.matcher(input);
                while (matcher.find()) {
                    // The replacement is only asterisks, so appendReplacement finds no '$' or '\'
                    // to interpret.
                    matcher.appendReplacement(stringBuffer, redactString(matcher.group()));
                }
                matcher.appendTail(stringBuffer);
                redactedString = stringBuffer.toString();
            }
        } catch (Exception e) {
            // On any failure the unmasked input is returned.
            logger.error("Exception in redactEmail method", e);
        }
        return redactedString;
    }

    /**
     * Redacts passwords and optional user-supplied keys
     *
     * @param json the json string to redact.
     * @param keys optional user-supplied keys to redact using basic matching (not regexps).
     * @return a redacted json string.
     */
    public static String redactJson(String json, String... keys) {
        if (json == null) {
            return null;
        }

        // Redact email
        String result = redactEmail(json);

        // Redact password and passwd fields by default
        result = DEFAULT_PASSWORD_FIELD_PATTERN.matcher(result).replaceAll("$1***$2");
        result = DEFAULT_PASSWD_FIELD_PATTERN.matcher(result).replaceAll("$1***$2");

        // Redact user-supplied keys
        if (keys != null) {
            for (String key : keys) {
                // Keys are quoted literally and matched case-sensitively, so "Token" does not
                // match a "token" field.
                String keyPattern = "(\"" + Pattern.quote(key) + "\":\\s*\")[^\"]*(\")";
                result = Pattern.compile(keyPattern)
                        .matcher(result)
                        .replaceAll("$1***$2");
            }
        }
        return result;
    }
}
