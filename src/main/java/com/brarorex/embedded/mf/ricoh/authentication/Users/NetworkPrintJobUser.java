package com.brarorex.embedded.mf.ricoh.authentication.Users;

/**
 * A special network print user that only has print permissions on the MFP.
 */
public class NetworkPrintJobUser extends NetworkUser {

    private static final String DISPLAY_NAME = "PAPERCUT_RICOH_PRINT_USER";
    public static final String USER_ID = "PAPERCUT_RICOH_PRINT_USER_####";

    public NetworkPrintJobUser() {
        // Print, and through it colour print, is allowed, and fax is not. USER_ID must match the
        // matcher's literal.
        super(DISPLAY_NAME, USER_ID, false, true);
    }
}
