/*
 * Buffers bytes in memory and, on flush or close, takes them out and posts them to the device's
 * log upload URL from a background executor. write and flush share the object's monitor, so a
 * flush takes a complete snapshot and later writes go into the emptied buffer. The upload flag is
 * read only at flush time.
 */
package com.brarorex.embedded.mf.ricoh.remotelog.upload;

import com.brarorex.embedded.mf.ricoh.Controller;
import com.brarorex.embedded.mf.ricoh.common.PathKey;
import com.brarorex.embedded.mf.ricoh.concurrent.PaperCutExecutors;
import com.brarorex.embedded.mf.ricoh.http.HttpRequest;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Collects log bytes and uploads them to the server on each flush, as UTF-8 text. With upload
 * disabled, or with no server to send to, flushed bytes are dropped.
 */
public class RemoteLogOutputStream extends OutputStream {
    private static final String CONTENT_TYPE = "text/plain; charset=utf-8";

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Starts false; bytes flushed before it is enabled are discarded, not kept for later.
     */
    private volatile boolean uploadEnabled = false;

    public void setUploadEnabled(boolean uploadEnabled) {
        this.uploadEnabled = uploadEnabled;
    }

    @Override
    public synchronized void write(int b) {
        buffer.write(b);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) {
        buffer.write(b, off, len);
    }

    /**
     * Takes the collected bytes and sends them on a background thread, so logging never waits
     * for the network.
     */
    @Override
    public synchronized void flush() {
        if (buffer.size() == 0) {
            return;
        }
        byte[] data = buffer.toByteArray();
        // Reset happens before the flag check, so the buffer empties whether or not the bytes are
        // sent.
        buffer.reset();
        if (uploadEnabled) {
            PaperCutExecutors.submit(() -> upload(data));
        }
    }

    @Override
    public void close() {
        // Nothing marks the stream closed, so later writes still buffer.
        flush();
    }

    private static void upload(byte[] data) {
        Controller controller = MFApplication.getController();
        // Without a controller there is no server config to build a URL from, so the bytes are
        // dropped.
        if (controller == null) {
            return;
        }
        try {
            HttpRequest.post(controller.getServerConfig().constructURLWithDeviceId(PathKey.LOG_UPLOAD), data, CONTENT_TYPE);
        } catch (Exception e) {
            // No server configured or not reachable: these lines are lost, like any log past the buffer.
        }
    }
}
