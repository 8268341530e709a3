package com.brarorex.embedded.mf.ricoh.authentication.Users;

/**
 * A special network fax user that is permitted to fax but does not have permissions to any other features on the MFP.
 */
public class NetworkFaxJobUser extends NetworkUser {

    private static final String DISPLAY_NAME = "PAPERCUT_RICOH_FAX_USER";

    public static final String USER_ID = "PAPERCUT_RICOH_FAX_USER_####";

    public NetworkFaxJobUser() {
        // Fax is allowed and print is not. USER_ID must stay equal to the literal that
        // isNetworkFaxJobUser checks.
        super(DISPLAY_NAME, USER_ID, true, false);
    }
}
