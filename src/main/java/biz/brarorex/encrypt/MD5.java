/*
 * Hashes a byte array with the platform MD5 digest in one call, turning a missing algorithm into
 * an unchecked exception.
 */
package biz.brarorex.encrypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Calculates MD5 digests.
 */
public final class MD5 {

    /**
     * @param data is the data to digest.
     * @return the 16-byte MD5 digest of the data.
     */
    public static byte[] calcMD5(byte[] data) {
        try {
            // A fresh MessageDigest per call, so concurrent callers share no digest state.
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("MD5 is not available", e);
        }
    }

    private MD5() {
    }
}
