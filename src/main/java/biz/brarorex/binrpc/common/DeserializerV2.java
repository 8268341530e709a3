/*
 * Extends Deserializer with a read4Bytes that assembles a four-byte UTF-8 sequence from the
 * package-visible _byteBuffer, taking any bytes past readLen from the stream through readInput. It
 * decodes the sequence with the StandardCharsets.UTF_8 constant and returns the resulting text
 * with the index of the last buffered byte consumed.
 */
package biz.brarorex.binrpc.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;

public class DeserializerV2 extends Deserializer {
  public DeserializerV2(InputStream is) {
    super(is);
  }

  protected AbstractMap.SimpleEntry<String, Integer> read4Bytes(int i, int readLen) throws IOException {
    byte[] bytes = new byte[4];
    bytes[0] = _byteBuffer[i];
    if (i + 3 < readLen) {
      bytes[1] = _byteBuffer[++i];
      bytes[2] = _byteBuffer[++i];
      bytes[3] = _byteBuffer[++i];
    } else if (i + 2 < readLen) {
      bytes[1] = _byteBuffer[++i];
      bytes[2] = _byteBuffer[++i];
      bytes[3] = (byte) readInput();
    } else if (i + 1 < readLen) {
      bytes[1] = _byteBuffer[++i];
      bytes[2] = (byte) readInput();
      bytes[3] = (byte) readInput();
    } else {
      bytes[1] = (byte) readInput();
      bytes[2] = (byte) readInput();
      bytes[3] = (byte) readInput();
    }

    // The charset constant needs no lookup by name, so no UnsupportedEncodingException can come
    // from this constructor.
    String str = new String(bytes, StandardCharsets.UTF_8);
    return new AbstractMap.SimpleEntry<>(str, i);
  }
}
