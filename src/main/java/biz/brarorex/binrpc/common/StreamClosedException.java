/*
 * IOException subtype that signals a closed stream and carries only a message.
 */
package biz.brarorex.binrpc.common;

import java.io.IOException;

public class StreamClosedException extends IOException {
    public StreamClosedException(String msg) {
        super(msg);
    }
}
