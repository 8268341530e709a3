/*
 * Encodes RPC calls, replies and faults as a tagged binary stream. Each value starts with a
 * one-byte tag ('I', 'D', 'S', 'V', 'M' and so on) followed by big-endian fields, and containers
 * and messages end with 'z'. call() and writeReply()/writeFaultReply() frame a message and pass
 * every value through writeObject, which picks the encoder by runtime type and recurses into lists
 * and maps. All writes go to one buffered stream, so callers must call flush() after each message
 * before the peer sees any bytes.
 */
package biz.brarorex.binrpc.common;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Serializer {
    public static final int STRING_WRITE_CHUNK_LENGTH = 32768;

    /**
     * Always a BufferedOutputStream. Bytes wait here until flush() is called or the buffer fills.
     */
    final OutputStream _os;

    public Serializer(OutputStream outputStream) {
        // An existing BufferedOutputStream is used as is, which avoids stacking a second buffer on
        // top of it.
        if (outputStream instanceof BufferedOutputStream) {
            _os = outputStream;
        } else {
            _os = new BufferedOutputStream(outputStream);
        }
    }

    public void call(String methodName, Object[] args) throws IOException {
        call(methodName, args, null);
    }

    /**
     * Writes 'c', version 1.0, any 'H' headers, the 'm' method name, each argument in order, then
     * 'z'. A null args array writes a call with no arguments.
     */
    public void call(String methodName, Object[] args, Hashtable headers) throws IOException {
        _os.write('c');
        _os.write(1); // major version
        _os.write(0); // minor version

        writeHeaders(headers);
        writeMethod(methodName);

        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                writeObject(args[i]);
            }
        }

        _os.write('z');
    }

    public void call(String methodName, Vector args) throws IOException {
        call(methodName, args, null);
    }

    /**
     * Uses the same frame as the array form, with the Vector elements written in index order.
     */
    public void call(String methodName, Vector args, Hashtable headers) throws IOException {
        _os.write('c');
        _os.write(1); // major version
        _os.write(0); // minor version

        writeHeaders(headers);
        writeMethod(methodName);

        if (args != null) {
            Enumeration en = args.elements();
            while (en.hasMoreElements()) {
                writeObject(en.nextElement());
            }
        }

        _os.write('z');
    }

    /**
     * Headers are written in the Hashtable's enumeration order, not insertion order. Keys must be
     * Strings, or the cast throws ClassCastException.
     */
    private void writeHeaders(Hashtable headers) throws IOException {
        if (headers != null) {
            Enumeration en = headers.keys();
            while (en.hasMoreElements()) {
                String key = (String)en.nextElement();
                writeHeader(key, headers.get(key));
            }
        }
    }

    private void writeMethod(String methodName) throws IOException {
        _os.write('m');

        int length = methodName.length();
        // The two length bytes carry the low 16 bits of the name's char count, high byte first.
        // write(int) keeps only the low 8 bits of its argument.
        _os.write(length >> 8);
        _os.write(length);
        writeUTF8(methodName, 0, length);
    }

    private void writeHeader(String headerKey, Object value) throws IOException {
        _os.write('H');

        int keyLength = headerKey.length();
        _os.write(keyLength >> 8);
        _os.write(keyLength);

        writeUTF8(headerKey, 0, keyLength);

        writeObject(value);
    }

    /**
     * A reply is 'r', version 1.0, exactly one value, then 'z'.
     */
    public void writeReply(Object result) throws IOException {
        startReply();
        writeObject(result);
        completeReply();
    }

    public void writeFaultReply(String errorCode, String msg) throws IOException {
        startReply();
        writeFault(errorCode, msg);
        completeReply();
    }

    public void writeFaultReply(RPCFault fault) throws IOException {
        startReply();
        writeFault(fault.getCode(), fault.getMessage());
        completeReply();
    }

    private void startReply() throws IOException {
        _os.write('r');
        _os.write(1); // major version
        _os.write(0); // minor version
    }

    private void completeReply() throws IOException {
        _os.write('z');
    }

    /**
     * The fault body is an 'f' tag, three key/value string pairs and its own 'z'. The reply's
     * closing 'z' follows it. detail is always sent empty.
     */
    private void writeFault(String code, String msg) throws IOException {
        _os.write('f');

        writeString("code");
        writeString(code);
        writeString("message");
        writeString(msg);
        writeString("detail");
        writeString("");

        _os.write('z');
    }

    /**
     * Each entry is written as its key, then its value, in Hashtable enumeration order.
     */
    private void writeMap(Hashtable map) throws IOException {
        if (map == null) {
            writeNull();
        } else {
            _os.write('M');

            Enumeration en = map.keys();
            while (en.hasMoreElements()) {
                Object key = en.nextElement();
                writeObject(key);
                writeObject(map.get(key));
            }

            _os.write('z');
        }
    }

    private void writeList(Vector list) throws IOException {
        if (list == null) {
            writeNull();
        } else {
            writeListBegin();

            Enumeration en = list.elements();
            while (en.hasMoreElements()) {
                writeObject(en.nextElement());
            }

            writeListEnd();
        }
    }

    private void writeList(Object[] objects) throws IOException {
        if (objects == null) {
            writeNull();
        } else {
            writeListBegin();

            for (int i = 0; i < objects.length; i++) {
                writeObject(objects[i]);
            }

            writeListEnd();
        }
    }

    private void writeListBegin() throws IOException {
        _os.write('V');
    }

    private void writeListEnd() throws IOException {
        _os.write('z');
    }

    /**
     * Only these type families are accepted. A Long or Float throws IllegalArgumentException, and
     * null goes to writeNull. Object[] covers any reference array such as String[], but not int[].
     */
    public void writeObject(Object param) throws IOException {
        if (param == null) {
            writeNull();
        } else if (param instanceof String) {
            writeString((String)param);
        } else if (param instanceof Integer) {
            writeInt((Integer)param);
        } else if (param instanceof Boolean) {
            writeBoolean((Boolean)param);
        } else if (param instanceof Date) {
            writeDate((Date)param);
        } else if (param instanceof Double) {
            writeDouble(((Double)param).doubleValue());
        } else if (param instanceof Vector) {
            writeList((Vector)param);
        } else if (param instanceof Object[]) {
            writeList((Object[])param);
        } else if (param instanceof Hashtable) {
            writeMap((Hashtable)param);
        } else {
            throw new IllegalArgumentException("Unsupported type: " + param.getClass().getName());
        }
    }

    /**
     * Null cannot be encoded. Every null path (top-level, list element, map entry, string or date)
     * ends in this exception.
     */
    private void writeNull() throws IOException {
        throw new IllegalArgumentException("null values not supported");
    }

    /**
     * Writes four bytes, most significant first, so 258 becomes 00 00 01 02.
     */
    private void writeInt(int i) throws IOException {
        _os.write('I');
        _os.write(i >> 24);
        _os.write(i >> 16);
        _os.write(i >> 8);
        _os.write(i);
    }

    /**
     * Sends the IEEE 754 bit pattern high byte first, so 1.0 becomes 3F F0 00 00 00 00 00 00.
     */
    private void writeDouble(double d) throws IOException {
        long l = Double.doubleToLongBits(d);

        _os.write('D');
        _os.write((byte)(l >> 56));
        _os.write((byte)(l >> 48));
        _os.write((byte)(l >> 40));
        _os.write((byte)(l >> 32));
        _os.write((byte)(l >> 24));
        _os.write((byte)(l >> 16));
        _os.write((byte)(l >> 8));
        _os.write((byte)l);
    }

    private void writeBoolean(boolean b) throws IOException {
        if (b) {
            _os.write('T');
        } else {
            _os.write('F');
        }
    }

    private void writeDate(Date d) throws IOException {
        if (d == null) {
            writeNull();
        } else {
            writeDate(d.getTime());
        }
    }

    /**
     * Writes milliseconds since the epoch as a signed 64-bit big-endian value.
     */
    private void writeDate(long millisSinceEpoch) throws IOException {
        _os.write('d');
        _os.write((byte)(millisSinceEpoch >> 56));
        _os.write((byte)(millisSinceEpoch >> 48));
        _os.write((byte)(millisSinceEpoch >> 40));
        _os.write((byte)(millisSinceEpoch >> 32));
        _os.write((byte)(millisSinceEpoch >> 24));
        _os.write((byte)(millisSinceEpoch >> 16));
        _os.write((byte)(millisSinceEpoch >> 8));
        _os.write((byte)(millisSinceEpoch));
    }

    /**
     * A string longer than STRING_WRITE_CHUNK_LENGTH chars goes out as 's' chunks followed by one
     * final 'S'. Each chunk has a two-byte code-point count and then its UTF-8 bytes. For 40000
     * ASCII chars, that is an 's' chunk counting 32768 (bytes 80 00), then an 'S' chunk counting
     * 7232. A string of exactly 32768 chars is sent as a single 'S'.
     */
    public void writeString(String str) throws IOException {
        if (str != null) {
            int charLength = str.length();
            int byteLength = getCodePointCount(str);

            int chunkEnd = 0;
            while (charLength > STRING_WRITE_CHUNK_LENGTH) {
                boolean highSurrogate = false;

                // If the chunk would end on a high surrogate, it is cut to 32767 chars so that the
                // pair travels whole in the next chunk.
                char prev = str.charAt(chunkEnd + STRING_WRITE_CHUNK_LENGTH - 1);
                if ('\uD800' <= prev && prev <= '\uDBFF') { // High surrogate
                    highSurrogate = true;
                }

                _os.write('s');

                int chunkLength = STRING_WRITE_CHUNK_LENGTH; // in characters
                if (highSurrogate) { // Don't split a surrogate pair across chunks
                    chunkLength -= 1;
                }

                int chunkEnd2 = chunkEnd + chunkLength;
                String s = str.substring(chunkEnd, chunkEnd2);
                int byteCpLength = getCodePointCount(s);

                _os.write(byteCpLength >> 8);
                _os.write(byteCpLength);

                // Send the chunk as UTF8
                writeUTF8(str, chunkEnd, chunkLength);

                charLength -= chunkLength;
                // Counts the remaining code points so that the final 'S' prefix matches what is
                // left.
                byteLength -= byteCpLength;
                chunkEnd = chunkEnd2;
            }

            _os.write('S');
            _os.write(byteLength >> 8);
            _os.write(byteLength);
            writeUTF8(str, chunkEnd, charLength);
        } else {
            writeNull();
        }
    }

    private int getCodePointCount(String str) {
        return str.codePointCount(0, str.length());
    }

    /**
     * Encodes only the slice from offset to offset + length, so the bytes line up with the chunk
     * boundaries chosen in writeString.
     */
    private void writeUTF8(String str, int offset, int length) throws IOException {
        byte[] tmp = str.substring(offset, offset + length).getBytes("UTF-8");
        _os.write(tmp, 0, tmp.length);
    }

    /**
     * Must follow every message. RPCServer flushes after each reply.
     */
    public void flush() throws IOException {
        _os.flush();
    }
}
