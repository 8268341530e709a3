/*
 * Reads one page of a scanned file from the device over HTTP, and can delete the file. The first
 * call to getInputStream, getLength or getRotationDegrees sends a GET for that page and keeps the
 * connection, so later calls reuse the same response. close then releases the stream and the
 * connection. Deleting targets the whole file URI, with no page number, and never throws to the
 * caller.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.velralio.ssdk.wrapper.client.BasicRestContext;
import jp.co.velralio.ssdk.wrapper.client.RestContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HttpScanFile implements Closeable {
    private static final Logger logger = LoggerFactory.getLogger(HttpScanFile.class);
    /**
     * Base URI of the file; the page query is added only when reading.
     */
    private final String fileUri;
    private final int pageNumber;
    private HttpURLConnection connection;
    private InputStream inputStream;

    HttpScanFile(String fileUri, int pageNumber) {
        this.fileUri = fileUri;
        this.pageNumber = pageNumber;
    }

    public InputStream getInputStream() throws IOException {
        openConnectionIfRequired();

        // Keeps the stream it hands out so that close can release it.
        inputStream = connection.getInputStream();
        return inputStream;
    }

    public long getLength() throws IOException {
        openConnectionIfRequired();

        // Content length from the response header, or -1 when the device sends none.
        return connection.getContentLength();
    }

    public int getRotationDegrees() throws IOException {
        openConnectionIfRequired();

        // Rotation comes from the X-Rotate header: "90" gives 90, while a missing, blank or
        // non-numeric value gives 0, and a non-numeric value is also logged as an error.
        String xRotate = connection.getHeaderField("X-Rotate");
        if (StringUtils.isNotBlank(xRotate)) {
            try {
                return Integer.parseInt(xRotate);
            } catch (NumberFormatException e) {
                logger.error("File has an invalid rotation value: {}", xRotate);
            }
        }

        return 0;
    }

    public void delete() {
        delete(fileUri);
    }

    /**
     * Attempt to delete an arbitrary file URI (doesn't need to be opened).
     *
     * @param fileUri to be deleted
     */
    public static void delete(String fileUri) {
        HttpURLConnection deleteConnection = null;
        try {
            logger.debug("Deleting file {}", fileUri);

            deleteConnection = (HttpURLConnection) new URL(fileUri).openConnection();
            deleteConnection.setRequestMethod("DELETE");

            RestContext restContext = new BasicRestContext();
            deleteConnection.setConnectTimeout(restContext.getConnectionTimeout());
            deleteConnection.setReadTimeout(restContext.getSoTimeout());

            // Reading the response code is what sends the DELETE; any reply but 200 is only
            // logged, and exceptions are caught so callers never see them.
            int responseCode = deleteConnection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                logger.error("Failed to delete file. Http response code {}", responseCode);
            }
        } catch (Exception e) {
            logger.error("Failed to delete file", e);
        } finally {
            // Runs whether or not the request failed, but only once a connection object exists.
            if (deleteConnection != null) {
                deleteConnection.disconnect();
            }
        }
    }

    @Override
    public void close() {
        logger.debug("Closing connection for URL {}, page {}", fileUri, pageNumber);
        // Fields are set to null once released, so a second close, or a close before any read,
        // does nothing more than log.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // Swallow exception on close()
            }
            inputStream = null;
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private void openConnectionIfRequired() throws IOException {
        if (connection == null) {
            connection = openConnection();
        }
    }

    private HttpURLConnection openConnection() throws IOException {
        logger.debug("Opening connection for URL {}, page {}", fileUri, pageNumber);

        // The page is picked by a query parameter: a file URI ending in /scan/1 with page 2
        // becomes /scan/1?pageNo=2.
        HttpURLConnection connection = (HttpURLConnection) new URL(fileUri + "?pageNo=" + pageNumber).openConnection();
        connection.setRequestMethod("GET");

        RestContext restContext = new BasicRestContext();
        connection.setConnectTimeout(restContext.getConnectionTimeout());
        connection.setReadTimeout(restContext.getSoTimeout());

        // The GET is sent here. A non-200 reply disconnects and throws, so the connection field
        // stays null and the next access tries again.
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Unexpected response retrieving file from the device."
                    + responseCode + " - " + connection.getResponseMessage());
        }

        return connection;
    }

}
