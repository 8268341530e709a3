/*
 * Tests that ExtDeviceEncryptionV1 keys from generateKey are 16 bytes and that decrypting with the
 * same key gives back text that contains non-ASCII characters. A key from a different second
 * string must not give the text back.
 */
package biz.brarorex.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ExtDeviceEncryptionV1Test {

    @Test
    public void encryptThenDecryptGivesTheTextBack() {
        byte[] key = ExtDeviceEncryptionV1.generateKey("Abc123", "12345");
        assertEquals(16, key.length);
        // The text mixes accented Latin letters and Japanese characters, so any loss of non-ASCII
        // characters would show.
        String secret = ExtDeviceEncryptionV1.encrypt(key, "p\u00e4ssw\u00f6rd \u3053\u306e");
        assertNotEquals("p\u00e4ssw\u00f6rd \u3053\u306e", secret);
        assertEquals("p\u00e4ssw\u00f6rd \u3053\u306e", ExtDeviceEncryptionV1.decrypt(key, secret));
    }

    @Test
    public void wrongKeyDoesNotGiveTheTextBack() {
        String secret = ExtDeviceEncryptionV1.encrypt(ExtDeviceEncryptionV1.generateKey("Abc123", "12345"), "jdoe");
        byte[] wrongKey = ExtDeviceEncryptionV1.generateKey("Abc123", "12346");
        String decrypted;
        try {
            decrypted = ExtDeviceEncryptionV1.decrypt(wrongKey, secret);
        } catch (IllegalArgumentException e) {
            decrypted = null;
        }
        assertNotEquals("jdoe", decrypted);
    }
}
