/*
 * Decodes binary RPC calls, replies, faults and values from a byte stream in which every item
 * starts with a one-byte type code and composite items end with 'z'. One byte of lookahead is kept
 * in _peek: peek fills it, and read drains it before touching the stream. readObject pushes a
 * consumed code back so that the typed readers, which expect their own marker, can read it again.
 * Multi-byte numbers are big-endian, and strings arrive in chunks of up to 65535 characters
 * decoded from UTF-8 into reusable buffers.
 */
package biz.brarorex.binrpc.common;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Binary RPC Deserializer. Reads a request or a reply from an input stream.
 *
 * Methods in this class will throw one of the following:
 * <ul>
 *  <li>RPCProtocolException (unchecked)</li>
 *  <li>RPCFault (checked)</li>
 *  <li>IOException (checked)</li>
 *  <li>StreamClosedException (unchecked)</li>
 * </ul>
 * In case of {{RPCProtocolException}} you may want to close the stream.
 *
 */
public class Deserializer {
  private InputStream _is;
  /**
   * Holds the pending lookahead byte, or -1 when none is held.
   */
  private int _peek = -1;
  /**
   * Reused by readLongString to join chunks, and cleared at the start of each string.
   */
  private StringBuffer _sbuffer = new StringBuffer();
  private char[] _charBuffer;
  /**
   * Scratch buffers grown on demand by readStringChunk. The byte buffer is package-visible so
   * DeserializerV2 can reach it.
   */
  byte[] _byteBuffer;

  public Deserializer(InputStream is) {
    _byteBuffer = new byte[100];
    _charBuffer = new char[_byteBuffer.length];
    setInputStream(is);
  }

  public void setInputStream(InputStream is) {
    if (is instanceof BufferedInputStream) {
      _is = is;
    } else {
      _is = new BufferedInputStream(is);
    }
    // Drops any lookahead byte left over from the previous stream.
    _peek = -1;
  }

  /**
   * Expects 'c', a 1.0 version pair, optional 'H' header name/value pairs, an 'm' method name,
   * then argument values until 'z'.
   */
  public Call readCall() throws IOException {
    readExpect('c', "call");

    int major = readInput();
    int minor = readInput();

    if (major != 1 || minor != 0) {
      throw error("Unexpected protocol version: " + major + "." + minor);
    }

    Hashtable headers = null;

    // The table is created only when a header is present, so a call without headers keeps null.
    if(peek() == 'H') {
      headers = new Hashtable();
      while (peek() == 'H') {
        String header = readHeader();
        Object value = readObject();
        headers.put(header, value);
      }
    }

    String method = readMethod();
    Vector args = new Vector();

    while (peek() != 'z') {
      args.addElement(readObject());
    }

    Call call = new Call(method, args, headers);

    readExpect('z', "end-of-call");

    return call;
  }

  public String readMethod() throws IOException {
    readExpect('m', "method");

    return readShortString();
  }

  public String readHeader() throws IOException {
    readExpect('H', "header");

    return readShortString();
  }

  public Object readReply()
    throws IOException, RPCFault
  {
    // Layout: 'r', version bytes 1 and 0, then either a fault or one value, then 'z'.
    readExpect('r', "reply");

    int major = readInput();
    int minor = readInput();

    if (major != 1 || minor != 0) {
      throw error("Unexpected protocol version: " + major + "." + minor);
    }

    if (peek() == 'f') {
      RPCFault fault = readFault();
      // The end marker is consumed before the throw, so the stream is positioned at the next
      // reply.
      readExpect('z', "end-of-reply");
      throw fault;
    }

    Object result = readObject();

    readExpect('z', "end-of-reply");

    return result;
  }

  public RPCFault readFault()
    throws IOException
  {
    // A fault body is key/value pairs up to 'z'. Only "code" and "message" are kept, other pairs
    // are read and discarded, and a missing code or message stays an empty string.
    readExpect('f', "fault");

    String code = "";
    String message = "";

    while (peek() != 'z') {
      Object key = readObject();
      Object value = readObject();

      if (key != null && value != null) {
        if (key.equals("code"))
          code = (String) value;
        else if (key.equals("message"))
          message = (String) value;
      }
    }

    readExpect('z', "end-of-fault");

    return new RPCFault(code, message);
  }

  public Vector readList() throws IOException {
    readExpect('V', "list");

    Vector array = null;

    // An optional 'l' prefix carries a 4-byte length that is checked only for its sign. Elements
    // are always read until 'z'.
    if (peek() == 'l') {
      read();
      int length = parseInt();
      if (length < 0) {
        throw error("list length is negative:" + length);
      }
      array = new Vector();
    } else {
      array = new Vector();
    }

    while (peek() != 'z') {
      array.addElement(readObject());
    }

    readExpect('z', "end-of-list");

    return array;
  }

  public Hashtable readMap() throws IOException {
    readExpect('M', "map");

    Hashtable map = new Hashtable();

    // When a key repeats, the last value read is kept.
    while (peek() != 'z') {
      Object key = readObject();
      Object value = readObject();
      map.put(key, value);
    }

    readExpect('z', "end-of-map");

    return map;
  }


  public Object readObject() throws IOException {
    int code = read();

    // Numbers and booleans are decoded here directly. For strings, lists and maps the code is put
    // back into _peek, because their readers start by consuming that marker themselves.
    switch (code) {
      case 'D':
        return new Double(parseDouble());

      case 'I':
        return new Integer(parseInt());

      case 's':
      case 'S':
        _peek = code;
        return readString();

      case 'V':
        _peek = code;
        return readList();

      case 'M':
        _peek = code;
        return readMap();

      case 'T':
        return Boolean.TRUE;

      case 'F':
        return Boolean.FALSE;

      // A date is an 8-byte count of milliseconds since the epoch.
      case 'd':
        return new Date(parseLong());

      default:
        _is.read(_byteBuffer, 0, Math.min(200, _byteBuffer.length));
        throw error("Unknown object type: "+code);
    }
  }

  public int readInt() throws IOException {
    int code = read();

    if (code != 'I') {
      throw errorExpected("int", code);
    }

    return parseInt();
  }

  public double readDouble() throws IOException {
    int code = read();

    if (code != 'D') {
      throw errorExpected("double", code);
    }

    return parseDouble();
  }

  public boolean readBoolean() throws IOException {
    int code = read();

    if (code == 'T') {
      return true;
    } else if (code == 'F') {
      return false;
    } else {
      throw errorExpected("boolean", code);
    }
  }

  public Date readDate() throws IOException {
    int code = read();

    if (code != 'd') {
      throw errorExpected("date", code);
    }

    return new Date(parseLong());
  }

  public String readString() throws IOException {
    int code = read();

    if (code == 'S') {
      return readShortString();
    } else if (code != 's') {
      throw errorExpected("string", code);
    }
    // A non-final chunk marker is pushed back so readLongString reads it as the first chunk.
    _peek = code;
    return readLongString();
  }

  /**
   * The value is big-endian and signed: 00 00 01 02 gives 258, and FF FF FF FF gives -1 through
   * int overflow. The first byte goes through read so that a pending lookahead byte is used.
   */
  private int parseInt() throws IOException {
    return (read() << 24) + (readInput() << 16) + (readInput() << 8) + readInput();
  }

  /**
   * Each byte is widened to long before shifting, because an int shift by 56 would shift by only
   * 24.
   */
  private long parseLong() throws IOException {
    return ((long) read() << 56)
      + ((long) readInput() << 48)
      + ((long) readInput() << 40)
      + ((long) readInput() << 32)
      + ((long) readInput() << 24)
      + ((long) readInput() << 16)
      + ((long) readInput() << 8)
      + ((long) readInput());
  }

  /**
   * The eight bytes are the IEEE 754 bit pattern, most significant byte first.
   */
  private double parseDouble() throws IOException {
    return Double.longBitsToDouble(((long) read() << 56)
      + ((long) readInput() << 48)
      + ((long) readInput() << 40)
      + ((long) readInput() << 32)
      + ((long) readInput() << 24)
      + ((long) readInput() << 16)
      + ((long) readInput() << 8)
      + ((long) readInput()));
  }

  private String readShortString() throws IOException {
    // The length is an unsigned 16-bit character count, so 00 05 means five characters and one
    // chunk holds at most 65535.
    int strLen = (readInput() << 8) + readInput();
    int numChars = readStringChunk(strLen);
    return new String(_charBuffer, 0, numChars);
  }

  /**
   * Reads a chunk of string as utf-8 encoded bytes from the input and decode it
   * to java chars by using this class's {#link _byteBuffer} as a temporary buffer.
   * @param strLen the number of string chars to read
   * @return the number of characters read
   * @throws IOException IOException
   */
  private int readStringChunk(int strLen) throws IOException {
    // Sized for the worst case: a 4-byte sequence yields two chars, and one character can take up
    // to four bytes.
    if (strLen*2 > _charBuffer.length) {
      _charBuffer = new char[strLen*2];
    }
    if (strLen*4 > _byteBuffer.length) {
      _byteBuffer = new byte[strLen*4];
    }
    int count = 0;
    int numChars = 0;
    // count tracks decoded code points against strLen, while numChars tracks chars written. Asking
    // for only strLen - count bytes cannot read past the string, because every remaining code
    // point needs at least one byte. Continuation bytes that fall past readLen are fetched with
    // readInput.
    while (count < strLen) {
      int readLen = _is.read(_byteBuffer, 0, (strLen - count));
      if (readLen < 0) {
        throw new StreamClosedException("End of input reached. Remote connection closed.");
      }

      for (int i = 0; i < readLen; i++) {
        int ch = _byteBuffer[i] & 0xff;
        if (ch < 0x80) {
          _charBuffer[numChars++] = (char)ch;
          count++;
        } else if ((ch & 0xe0) == 0xc0) {
          // In the two-byte form, C3 A9 gives (3 << 6) + 0x29 = 233, which is é.
          int i2d0 = 0;
          if (i + 1 < readLen) {
            i2d0 = _byteBuffer[++i] & 0xff;
          } else {
            i2d0 = readInput();
          }
          _charBuffer[numChars++] = (char)(((ch & 0x1f) << 6) + (i2d0 & 0x3f));
          count++;
        } else if ((ch & 0xf0) == 0xe0) {
          int i3d0 = 0, i3d1 = 0;
          if (i + 2 < readLen) {
            i3d0 = _byteBuffer[++i] & 0xff;
            i3d1 = _byteBuffer[++i] & 0xff;
          } else if (i + 1 < readLen) {
            i3d0 = _byteBuffer[++i] & 0xff;
            i3d1 = readInput();
          } else {
            i3d0 = readInput();
            i3d1 = readInput();
          }
          _charBuffer[numChars++] = (char)(((ch & 0x0f) << 12) + ((i3d0 & 0x3f) << 6) + (i3d1 & 0x3f));
          count++;   // 3-byte encoding
        } else if ((ch & 0xf8) == 0xf0) {
            // A four-byte sequence is decoded into a surrogate pair. The returned index skips the
            // bytes consumed, and the pair counts as one code point toward strLen.
            AbstractMap.SimpleEntry<String, Integer> stringIntegerEntry = read4Bytes(i, readLen);
            char[] chars = stringIntegerEntry.getKey().toCharArray();
            i = stringIntegerEntry.getValue();
            for (char aChar: chars) {
              _charBuffer[numChars++] = aChar;
            }

          count++; // 4-byte encoding
        } else {
          throw error("Bad utf-8 encoding"); // 5 and 6 bytes encodings
        }
      }
    }

    return numChars;
  }

  /**
   * Copies the lead byte and three continuation bytes, taking any not yet in the buffer from the
   * stream. Returns the decoded text together with the index of the last buffered byte used.
   */
  private AbstractMap.SimpleEntry<String, Integer> read4Bytes(int i, int readLen) throws IOException {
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

    // The named-charset constructor can throw UnsupportedEncodingException, an IOException, which
    // the throws clause covers.
    String str = new String(bytes, "UTF-8");
    return new AbstractMap.SimpleEntry<>(str, i);
  }

  /**
   * Reads potentially multiple chunks of string as utf-8 encoded bytes from the input and decode them
   * to java chars. The string length must not exceed {@code Integer.MAX_VALUE} bytes in utf-8 encoding.
   * {@code readStringChunk} is used as a subroutine to use this class's {#link _byteBuffer}
   * as a temporary buffer for the decoding of individual chunks.
   * @return the string made of all chunks up to and including the final 'S' chunk
   * @throws IOException IOException
   */
  private String readLongString() throws IOException {
    boolean lastChunk = false;
    _sbuffer.setLength(0);

    // Each chunk has its own 16-bit length; 's' chunks continue the string and the first 'S' chunk
    // ends it.
    do {
      int code = read();

      int chunkStrLen;
      if (code == 'S') {
        lastChunk = true;
        chunkStrLen = (readInput() << 8) + readInput();
      } else if (code == 's') {
        chunkStrLen = (readInput() << 8) + readInput();
      } else {
        throw errorExpected("string", code);
      }

      int chunkNumChars = readStringChunk(chunkStrLen);
      _sbuffer.append(_charBuffer, 0, chunkNumChars);
    } while (!lastChunk);

    return _sbuffer.toString();
  }

  private RPCProtocolException error(String msg) {
    return new RPCProtocolException(msg);
  }
  /**
   * Shows the unexpected code as a character in the message.
   */
  private RPCProtocolException errorExpected(String expected, int code) {
    if (code < 0) {
      return new RPCProtocolException("Expected " + expected + " at end of file");
    } else {
      return new RPCProtocolException("Expected " + expected + " at " + ((char)code));
    }
  }

  private void readExpect(int expectChar, String expect) throws IOException {
    int code = read();

    if (code != expectChar) {
      throw errorExpected(expect, code);
    }
  }

  /**
   * Returns the lookahead byte if one is pending, otherwise the next byte from the stream.
   */
  private int read() throws IOException {
    int peek = _peek;

    if (peek >= 0) {
      _peek = -1;
      return peek;
    } else {
      return readInput();
    }
  }

  private int peek() throws IOException {
    if (_peek < 0) {
      _peek = readInput();
    }
    return _peek;
  }

  /**
   * Every reader that needs a single byte ends up here, so end of input surfaces as an exception
   * rather than -1.
   */
  final int readInput() throws IOException {
    int ch = _is.read();
    if (ch < 0) {
      throw new StreamClosedException(
        "End of input reached. Remote connection closed.");
    }
    return ch;
  }
}
