package com.brarorex.embedded.mf.ricoh.authentication;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.MurmurHash3;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartSdkCompatibleUsernameConverter
{
    private static final String INVALID_CHARS = " \":";
    private static final String VALID_REPLACEMENT_CHARS = "_'-";
    private static final Logger logger = LoggerFactory.getLogger(SmartSdkCompatibleUsernameConverter.class);

    private SmartSdkCompatibleUsernameConverter()
    {
    }

    /**
     * For a given username, determines the equivalent SmartSDK username required for some requests
     *
     * @param userName The user name to convert
     * @return The converted username
     */
    public static String convert(String userName)
    {
        try
        {
            byte[] input = userName.getBytes(StandardCharsets.UTF_8);

            // The input is the UTF-8 bytes hashed with MurmurHash3 32-bit and seed 0, so the same
            // name always gives the same output.
            long hash = MurmurHash3.hash32x86(input, 0, input.length, 0);

            // Interpret the 32-bit hash as an unsigned value
            long result = hash & 0xffff_ffffL;


            logger.debug("Hash result: {}", result);
            return Long.toString(result);
        }
        catch (IllegalArgumentException e)
        {
            logger.error("Could not convert username '{}'", userName, e);
            // On failure the original name is returned unconverted rather than a hash.
            return userName;
        }
    }

    /// <summary>
    /// Sanitise usernames to prevent space, colon, and quote characters being present in usernames.
    /// </summary>
    /// <param name="username">Username to sanitise.</param>
    /// <returns>Sanitised username.</returns>
    public static String sanitise(String username)
    {
        // Characters map by position: a space becomes _, a double quote becomes ', and a colon
        // becomes -. A null username returns null.
        return StringUtils.replaceChars(username, INVALID_CHARS, VALID_REPLACEMENT_CHARS);
    }
}
