package com.brarorex.embedded.mf.ricoh.authentication.Users;

import com.brarorex.embedded.mf.ricoh.authentication.SmartSdkCompatibleUsernameConverter;

import org.apache.commons.lang3.StringUtils;

/**
 * A simple utility class to match a current user to one of our network print or fax jobs.
 */
public final class NetworkJobUserMatcher {

    private static final String NETWORK_PRINT_JOB_USER_ID = NetworkPrintJobUser.USER_ID;
    /**
     * The converted form is computed once at class load, so an id matches whether or not it has
     * already passed through the converter.
     */
    private static final String NETWORK_PRINT_JOB_USER_ID_HASHED =
            SmartSdkCompatibleUsernameConverter.convert(NETWORK_PRINT_JOB_USER_ID);
    private static final String NETWORK_FAX_JOB_USER_ID = NetworkFaxJobUser.USER_ID;
    private static final String NETWORK_FAX_JOB_USER_ID_HASHED =
            SmartSdkCompatibleUsernameConverter.convert(NETWORK_FAX_JOB_USER_ID);

    private NetworkJobUserMatcher() {
    }

    /**
     * A simple utility to match the current user to a network print job.
     *
     * @param userId - the id we're matching against, which might be hashed or not.
     * @return true if the user id matches an expected network print job user.
     */
    public static boolean isNetworkPrintJobUser(String userId) {
        // StringUtils.equals handles null, so a null userId gives false instead of throwing.
        return StringUtils.equals(NETWORK_PRINT_JOB_USER_ID, userId)
                || StringUtils.equals(NETWORK_PRINT_JOB_USER_ID_HASHED, userId);
    }

    /**
     * A simple utility to match the current user to a network fax job.
     *
     * @param userId - the id we're matching against, which might be hashed or not.
     * @return true if the user id matches an expected network fax job user.
     */
    public static boolean isNetworkFaxJobUser(String userId) {
        // Same null handling as above.
        return StringUtils.equals(NETWORK_FAX_JOB_USER_ID, userId)
                || StringUtils.equals(NETWORK_FAX_JOB_USER_ID_HASHED, userId);
    }
}
