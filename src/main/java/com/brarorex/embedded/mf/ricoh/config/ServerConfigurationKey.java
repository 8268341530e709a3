package com.brarorex.embedded.mf.ricoh.config;

/**
 * Keys used by the authentication processes to store server configuration values in Settings. The
 * underlying value of the keys should match the values sent via. broadcast when setting server
 * configuration.
 * 
 */
public enum ServerConfigurationKey {
    /**
     * The constant names are the stored keys and should match the broadcast keys, so renaming one
     * loses the saved value.
     */
    HOST,
    PORT,
    DEVICE_ID,
    TRUSTED_FINGER_PRINT, // The current trusted fingerprint of the PaperCut NG/MF server
    ACCEPTED_FINGER_PRINT, // The fingerprint of the PaperCut NG/MF server set by administrator
    SECURE_CONNECTION_TYPE
}
