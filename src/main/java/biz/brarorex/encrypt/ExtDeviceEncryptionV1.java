/*
 * Turns a username and password into a key and uses it to encrypt and decrypt strings as text.
 * encrypt converts the text to UTF-8, adds a random prefix of 5 to 20 bytes, applies the chained
 * XOR and base64-encodes the result. decrypt runs the same steps in reverse, so it needs the key
 * the text was encrypted with.
 */
package biz.brarorex.encrypt;

/**
 * <p>
 * Provides the encryption mechanism for external devices.
 * </p>
 * <p>
 * All methods in this class throw <code>IllegalArgumentException</code> on
 * error conditions.
 * </p>
 * <p>
 * This class can not be instantiated. All methods are static.
 * </p>
 *
 *
 */

public final class ExtDeviceEncryptionV1 {

    private static final String SALT = "P(94u=+Akp";

    /**
     * Generates a key for use in encrypting.
     *
     * @param username
     *            is the username.
     * @param password
     *            is the password.
     * @return the key for encrypting.
     *
     */
    public static byte[] generateKey(String username, String password) {

        // Joins the salt, username and password with '^' separators; the capacity adds 2 for the
        // two separators.
        StringBuffer saltBuffer = new StringBuffer(SALT.length() + username.length() + password.length() + 2);

        saltBuffer.append(SALT);
        saltBuffer.append('^');
        saltBuffer.append(username);
        saltBuffer.append('^');
        saltBuffer.append(password);

        // The joined string is converted to UTF-8 bytes, and those bytes go to MD5.calcMD5, whose
        // result is the key.
        return MD5.calcMD5(EncryptionUtils.convertToUTF8(saltBuffer.toString()));
    }

    /**
     * Encrypts a string using a key.
     *
     * @param key
     *            is the encryption key.
     * @param text
     *            is the text to encrypt.
     */
    public static String encrypt(byte[] key, String text) {

        // Because the prefix is random, the same text gives a different result on each call.
        byte[] encrypted = EncryptionUtils.encryptWithPadding(key, EncryptionUtils.convertToUTF8(text), 5, 20);

        return new String(Base64.encode(encrypted));
    }

    /**
     * Decrypts a string using a key.
     *
     * @param key
     *            is the encryption key.
     * @param text
     *            is the text to decrypt.
     */
    public static String decrypt(byte[] key, String text) {

        byte[] decrypted = Base64.decode(text.toCharArray());
        // Base64 errors and a bad count byte both surface as IllegalArgumentException before any
        // UTF-8 conversion.
        decrypted = EncryptionUtils.decryptWithPadding(key, decrypted);

        return EncryptionUtils.convertFromUTF8(decrypted);
    }

    private ExtDeviceEncryptionV1() {
    }
}
