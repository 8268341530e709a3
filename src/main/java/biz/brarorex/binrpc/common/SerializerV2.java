/*
 * Serializer variant that declares a writeUTF8 encoding through the StandardCharsets.UTF_8
 * constant instead of looking up the charset by name.
 */
package biz.brarorex.binrpc.common;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class SerializerV2 extends Serializer {
    public SerializerV2(OutputStream outputStream) {
        super(outputStream);
    }

    protected void writeUTF8(String str, int offset, int length) throws IOException {
        byte[] tmp = str.substring(offset, offset + length).getBytes(StandardCharsets.UTF_8);
        _os.write(tmp, 0, tmp.length);
    }

}
