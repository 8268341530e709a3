/*
 * Provides the byte-level steps of the scheme: a random-length prefix wrapped around the data, a
 * chained XOR with a repeating key, and UTF-8 conversion for characters up to U+FFFF.
 * encryptWithPadding lays out the buffer and passes it to encryptWithXOR. decryptWithPadding runs
 * decryptWithXOR and then strips the prefix and the trailing count byte, so the two padding
 * methods must be used as a pair with the same key. The only state shared between calls is the
 * single Random.
 */
package biz.brarorex.encrypt;

import java.io.ByteArrayOutputStream;
import java.util.Random;

/**
 *
 *
 * Utility class for encoding and decoding key strings.
 */

class EncryptionUtils {

   private static final Random RANDOM=new Random();

   public static byte[] encryptWithPadding(byte[] key, byte[] data, int randomMin, int randomMax) {
      if (randomMax<0 || randomMax>100) {
          throw new IllegalArgumentException("Max random bytes must be between 0 and 100.");
      }
      if (randomMin<0 || randomMin>100) {
          throw new IllegalArgumentException("Min random bytes must be between 0 and 100.");
      }

      int numRandomPreBytes=0;

      // With randomMax 0 no prefix is added. Otherwise the length lies in randomMin..randomMax
      // inclusive; for example, 5 and 20 give 5 plus a value in 0..15. If randomMin exceeds
      // randomMax, the bound passed is zero or negative and nextRandomInt throws.
      if (randomMax>0) {
          numRandomPreBytes=randomMin+nextRandomInt(randomMax - randomMin + 1);
      }

      // Generate random sequences of random length. These will be stored in the encryptThis sequence for
      // encryption. The number of random pre bytes is stored in a byte that will always be at the end of the
      // buffer.
      byte[] randomPreBytesSequence=new byte[numRandomPreBytes];
      // The layout is [prefix][data][count]; the count is at most 100, so it fits in a byte
      // without going negative.
      byte[] encryptThis=new byte[data.length + randomPreBytesSequence.length + 1];

      // Store the number of random bytes in the last byte of the sequence
      encryptThis[encryptThis.length-1] = (byte)randomPreBytesSequence.length;

      RANDOM.nextBytes(randomPreBytesSequence);

      // Copy the random byte sequence over next to the front of the sequence to encrypt
      System.arraycopy(randomPreBytesSequence,0,encryptThis,0,randomPreBytesSequence.length);

      // Copy the actual data in just after the random sequence
      System.arraycopy(data,0,encryptThis,randomPreBytesSequence.length,data.length);

      return encryptWithXOR(encryptThis,key);
   }

    /**
     * Returns a value in 0..n-1 by taking the remainder of a random int and retrying whenever it
     * comes out negative.
     */
    private static int nextRandomInt(int n) {
        if (n <= 0)
            throw new IllegalArgumentException("n must be positive");

        int val;
        do {
            val = RANDOM.nextInt() % n;
        } while (val < 0);

        return val;
    }

   public static byte[] decryptWithPadding(byte[] key, byte[] data) {

      if (data.length==0) {
          throw new IllegalArgumentException("Invalid encrypted data.");
      }
      byte[] decrypt=decryptWithXOR(data,key);

      // The trailing byte gives the prefix length; it must be non-negative and leave room for
      // itself, or the data is rejected.
      byte numRandomPre=decrypt[decrypt.length-1];
      if (numRandomPre<0 || numRandomPre>decrypt.length-1) {
          throw new IllegalArgumentException("Invalid encrypted data.");
      }

      // Keeps only the original data: for 10 bytes with a count of 5, four bytes are copied
      // starting at index 5.
      byte[] returnBuffer=new byte[data.length-numRandomPre-1];
      System.arraycopy(decrypt,numRandomPre,returnBuffer,0,returnBuffer.length);

      return returnBuffer;
   }

   // XOR
   public static byte[] encryptWithXOR(final byte[] text, final byte[] key) {

      byte[] returnBuffer=new byte[text.length];
      byte prevVal=0;
      for (int i=0;i<text.length;++i) {
         // Each output byte mixes in the previous output byte, so changing one input byte alters
         // every later output byte. The key repeats every key.length bytes, and an empty key with
         // non-empty text throws ArithmeticException from the remainder.
         returnBuffer[i]=(byte)(prevVal^(text[i]^key[i%key.length]));
         prevVal=returnBuffer[i];
      }
      return returnBuffer;
   }

   public static byte[] decryptWithXOR(final byte[] text, final byte[] key) {

      byte[] returnBuffer=new byte[text.length];
      byte prevVal=0;
      for (int i=0;i<text.length;++i) {
         returnBuffer[i]=(byte)(prevVal^(text[i]^key[i%key.length]));
         // Chaining uses the previous ciphertext byte, which undoes encryptWithXOR: with c0 =
         // p0^k0 and c1 = c0^p1^k1, this step gives c0^c1^k1 = p1.
         prevVal=text[i];
      }
      return returnBuffer;
   }

   /**
    * Converts a utf8 encoded byte string to a normal string.
    *
    */
   public static String convertFromUTF8(byte[] encoded) {
      StringBuffer returnBuffer=new StringBuffer(encoded.length);

      for (int i=0;i<encoded.length;++i) {
         int val=((int)(encoded[i]) & 0xff);
         if (val<128) {
            //...0xxxxxxx
            returnBuffer.append((char)(val));
         }
         else if ((val&0xE0)==0xc0)  {
            //Two byte
            ++i;
            if (i>=encoded.length) throw new IllegalArgumentException("Bad utf-8 encoding");

            int val2=((int)(encoded[i]) & 0xff);
            // A 110xxxxx lead byte gives five bits and the next byte gives six; for example, 0xC3
            // 0xA9 gives (3<<6)+0x29 = 0xE9.
            returnBuffer.append(((char)(((val&0x1F)<<6) + (val2&0x3F))));
         }
         else if ((val&0xF0)==0xE0)  {
            //three byte
            if (i+2>=encoded.length) throw new IllegalArgumentException("Bad utf-8 encoding");
            int val2=((int)(encoded[++i]) & 0xff);
            int val3=((int)(encoded[++i]) & 0xff);

            returnBuffer.append((char)(((val&0xF)<<12) + ((val2&0x3F)<<6) + (val3&0x3F)));

         }
         else {
            // Stray continuation bytes and the lead bytes of four-byte sequences end up here,
            // since a Java char holds at most 16 bits.
            throw new IllegalArgumentException("Bad utf-8 encoding");
         }
      }
      /*
        0000 - 007F    0xxxxxxx
        0080 - 07FF    110xxxxx 10xxxxxx
        0800 - FFFF    1110xxxx 10xxxxxx 10xxxxxx
      */
      return returnBuffer.toString();
   }

   /**
    * Converts to a byte array encoded in utf8
    *
    * This is a utf8 encoding routine.
    */
   public static byte[] convertToUTF8(String text) {
      ByteArrayOutputStream outStream=new ByteArrayOutputStream(text.length());

      for (int i=0;i<text.length();++i) {
         char currentChar=text.charAt(i);
         if (currentChar <0x80) {
            outStream.write(currentChar);
         }
         else if (((int)currentChar)<0x800) {
            // For example, 0xE9 gives 0xC0+3 = 0xC3 and then 0x80+0x29 = 0xA9.
            outStream.write((byte)((currentChar>>6 & 0x1f)+0xC0));
            outStream.write((byte)((currentChar & 0x3f) +0x80));
         }
         else {
            // A char is at most 0xFFFF, so three bytes always suffice; each half of a surrogate
            // pair is written as its own three-byte sequence, which convertFromUTF8 turns back
            // into the same char.
            outStream.write((byte)((currentChar>>12 & 0xf) +0xE0));
            outStream.write((byte)((currentChar>>6 & 0x3f)+0x80));
            outStream.write((byte)((currentChar & 0x3f) +0x80));
         }
      }
      return outStream.toByteArray();
   }

   private EncryptionUtils() {}
}
