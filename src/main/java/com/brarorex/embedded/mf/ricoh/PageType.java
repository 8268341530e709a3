/*
 * Enumerates page kinds: boot, error variants, admin login and verification steps.
 */
package com.brarorex.embedded.mf.ricoh;

public enum PageType {
    BOOT,
    CONNECTION_ERROR,
    SERVER_CONFIG_ERROR,
    GENERIC_ERROR,
    ADMIN_LOGIN,
    FINGERPRINT_VERIFY,
    ADMIN_VERIFY_ONLY
}
