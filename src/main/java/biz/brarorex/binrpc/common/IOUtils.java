/*
 * Closes resources while swallowing close failures, for cleanup paths where the resource is
 * dropped either way.
 */
package biz.brarorex.binrpc.common;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtils {
    /**
     * Private constructor: only the static helper is meant to be used.
     */
    private IOUtils() {
    }

    /**
     * Closes the given stream or socket, ignoring a null and any IOException on close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // Nothing to do: the resource is being discarded.
        }
    }
}
