/*
 * Exposes scan upload operations and shared scan-job state to JavaScript through the methods
 * marked with JavascriptInterface. An upload posts each page of a scan directory to an upload URL,
 * one page at a time. The async variants queue that work on a single-thread pool, so queued
 * uploads run one after another. Every upload path wraps its work in increaseActive and
 * decreaseActive, which share a per-instance counter and hold a panel sleep lock while any upload
 * is in flight. The static active job ID, job key and job-log flag are shared by all instances,
 * and each is guarded by its own lock object.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.brarorex.embedded.mf.ricoh.concurrent.PaperCutExecutors;
import com.brarorex.embedded.mf.ricoh.http.HttpRequest;
import com.brarorex.embedded.mf.ricoh.panel.PanelBroadcast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanningJsInterface {

    /**
     * Sentinel meaning no active job. The setters store it in place of any null or blank input, so
     * the getters never return null.
     */
    public static final String NO_ACTIVE_JOB_VALUE = "";

    /**
     * The lock and unlock broadcasts both use this one identifier, so each unlock releases the
     * matching lock.
     */
    private static final String INTEGRATED_SCAN_LOCK_ID = "integrated-scan";

    private static final Logger logger = LoggerFactory.getLogger(ScanningJsInterface.class);

    // NOTE: We only want one thread uploading scan jobs, this means other uploads will be queued
    private static final ExecutorService FILE_UPLOAD_THREAD_POOL = PaperCutExecutors.newMaxThreadPool(1);

    /**
     * Guards reads and writes of the job ID. The clear method resets the ID and the key under
     * separate locks, so the two are not updated as one step.
     */
    private static final Object scanJobIdLock = new Object();
    private static volatile String activeIntegratedScanJobId = ScanningJsInterface.NO_ACTIVE_JOB_VALUE;

    private static final Object scanJobKeyLock = new Object();
    private static volatile String activeIntegratedScanJobKey = ScanningJsInterface.NO_ACTIVE_JOB_VALUE;

    private static final Object uploadJobLogOnCompletionLock = new Object();
    /**
     * Starts enabled until JavaScript calls the setter.
     */
    private static volatile boolean uploadJobLogOnCompletion = true;

    private static final HostnameVerifier ALL_HOST_NAMES_ALLOWED = new HostnameVerifier() {
        @Override
        public boolean verify(String host, SSLSession session) {
            return true;
        }
    };
    private final Context context;

    private final Object lock = new Object();
    /**
     * Depth of upload calls in progress on this instance, nested calls included. For example,
     * during a page upload started from uploadJobInlineFinishAndDelete the count is 3: that
     * method, uploadJobInline and uploadSinglePageInline each add one.
     */
    private volatile int activeLocks;

    public ScanningJsInterface(Context context) {
        this.context = context;
        this.activeLocks = 0;
        // Releases any sleep lock held under this identifier, so the panel starts unlocked
        // whatever happened earlier.
        PanelBroadcast.unlockPanelSleep(context, INTEGRATED_SCAN_LOCK_ID);
    }

    private void increaseActive() {
        synchronized (lock) {
            // Only the step up from zero (or below) sends the lock broadcast. Resetting to 0 first
            // means a count that went negative still lands at 1.
            if (activeLocks <= 0) {
                PanelBroadcast.lockPanelSleep(context, INTEGRATED_SCAN_LOCK_ID);
                activeLocks = 0;
            }
            activeLocks++;
        }
    }

    private void decreaseActive() {
        synchronized (lock) {
            activeLocks--;
            // Clamping to 0 keeps an extra decrement from leaving a negative count, which would
            // change when the next increment locks the panel.
            if (activeLocks <= 0) {
                PanelBroadcast.unlockPanelSleep(context, INTEGRATED_SCAN_LOCK_ID);
                activeLocks = 0;
            }
        }
    }

    private static void copy(OutputStream out, InputStream in) throws IOException {
        int len;
        byte[] buffer = new byte[1024];
        while ((len = in.read(buffer)) >= 0) {
            out.write(buffer, 0, len);
        }
    }

    @JavascriptInterface
    public void uploadJobInlineAsync(String scanDirectory, int jobPageCount, String uploadUrl, String jobId) {
        logger.debug("Starting asynchronous upload for job {}", jobId);
        // Returns at once and discards the result. The job waits behind any uploads already queued
        // on the one-thread pool.
        FILE_UPLOAD_THREAD_POOL.execute(() -> uploadJobInline(scanDirectory, jobPageCount, uploadUrl, jobId));
    }

    @JavascriptInterface
    public boolean uploadJobInline(String scanDirectory, int jobPageCount, String uploadUrl, String jobId) {
        logger.debug("Starting inline upload for job {}", jobId);
        increaseActive();

        boolean wasSuccessful = true;
        // Pages are numbered from 1 to jobPageCount, and the loop stops at the first failure. For
        // example, with 3 pages and a failure on page 2, page 3 is never sent and the result is
        // false. A count of 0 or less sends nothing and returns true.
        for (int i = 1; wasSuccessful && i <= jobPageCount; i++) {
            wasSuccessful = uploadSinglePageInline(scanDirectory, i, uploadUrl, jobId);
        }

        logger.debug("Finished inline upload for job {} [wasSuccessful={}]", jobId, wasSuccessful);
        decreaseActive();

        return wasSuccessful;
    }

    @JavascriptInterface
    public void uploadJobInlineFinishAndDeleteAsync(String scanDirectory, int jobPageCount, String uploadUrl, String jobId, String notifyUrl) {
        logger.debug("Starting asynchronous upload and delete for job {}", jobId);
        FILE_UPLOAD_THREAD_POOL.execute(() -> {
            boolean wasSuccessful = uploadJobInlineFinishAndDelete(scanDirectory, jobPageCount, uploadUrl, jobId);
            // The notify POST is sent only after a fully successful upload with a non-blank
            // notifyUrl. A failed notify is only logged.
            if (wasSuccessful && StringUtils.isNotBlank(notifyUrl)) {
                try {
                    logger.debug("Upload successful for job {}. Notifying server at {}", jobId, notifyUrl);
                    HttpRequest.post(notifyUrl);
                    logger.debug("Server successfully notified for job {}", jobId);
                } catch (Exception e) {
                    logger.error("Failed to notify server of completion for job {}", jobId, e);
                }
            }
        });
    }

    @JavascriptInterface
    public boolean uploadJobInlineFinishAndDelete(String scanDirectory, int jobPageCount, String uploadUrl, String jobId) {
        logger.debug("Starting inline upload and delete for job {}", jobId);
        increaseActive();

        boolean wasSuccessful = uploadJobInline(scanDirectory, jobPageCount, uploadUrl, jobId);
        // The scan directory is deleted whether or not the upload succeeded, so a failed job
        // cannot be retried from these files.
        HttpScanFile.delete(scanDirectory);

        logger.debug("Finished inline upload and delete for job {} [wasSuccessful={}]", jobId, wasSuccessful);
        decreaseActive();

        return wasSuccessful;
    }

    @JavascriptInterface
    public boolean uploadSinglePageInline(String scanDirectory, int pageNumber, String uploadUrl, String jobId) {
        logger.debug("Uploading page {} for job {}", pageNumber, jobId);
        increaseActive();
        try (HttpScanFile file = new HttpScanFile(scanDirectory, pageNumber)) {
            final boolean wasSuccessful = HttpRequest.postStream(uploadUrl, file.getInputStream(), "application/octet-stream").isOK();

            logger.debug("Finished uploading page {} for job {} [wasSuccessful={}]", pageNumber, jobId, wasSuccessful);
            return wasSuccessful;

        } catch (Exception e) {
            logger.error("Failed to upload page {} for job {}", pageNumber, jobId, e);
            return false;

        } finally {
            // Runs on success, failure and exception alike, so every increment in this method is
            // matched.
            decreaseActive();
        }
    }

    @JavascriptInterface
    public static String getActiveIntegratedScanJobId() {
        synchronized (scanJobIdLock) {
            logger.debug("Getting active integrated scan job ID: {}", activeIntegratedScanJobId);
            return activeIntegratedScanJobId;
        }
    }

    @JavascriptInterface
    public static void setActiveIntegratedScanJobId(String jobId) {
        synchronized (scanJobIdLock) {
            // StringUtils.isBlank is also true for null, so null, empty and whitespace-only IDs
            // all become the sentinel.
            if (StringUtils.isBlank(jobId)) {
                jobId = ScanningJsInterface.NO_ACTIVE_JOB_VALUE;
            }
            logger.debug("Updating active integrated scan job ID from {} to {}", activeIntegratedScanJobId, jobId);
            ScanningJsInterface.activeIntegratedScanJobId = jobId;
        }
    }

    @JavascriptInterface
    public static String getActiveIntegratedScanJobKey() {
        synchronized (scanJobKeyLock) {
            logger.debug("Getting active integrated scan job key: {}", activeIntegratedScanJobKey);
            return activeIntegratedScanJobKey;
        }
    }

    @JavascriptInterface
    public static void setActiveIntegratedScanJobKey(String jobKey) {
        synchronized (scanJobKeyLock) {
            if (StringUtils.isBlank(jobKey)) {
                jobKey = ScanningJsInterface.NO_ACTIVE_JOB_VALUE;
            }
            logger.debug("Updating active integrated scan job key from {} to {}", activeIntegratedScanJobKey, jobKey);
            ScanningJsInterface.activeIntegratedScanJobKey = jobKey;
        }
    }

    @JavascriptInterface
    public static void clearActiveIntegratedScanJobDetails() {
        logger.debug("Clearing active integrated scan job details (ID: {}, Key: {})", activeIntegratedScanJobId, activeIntegratedScanJobKey);
        // Each setter takes its own lock in turn, so a concurrent reader can briefly see a cleared
        // ID together with the old key.
        setActiveIntegratedScanJobId(ScanningJsInterface.NO_ACTIVE_JOB_VALUE);
        setActiveIntegratedScanJobKey(ScanningJsInterface.NO_ACTIVE_JOB_VALUE);
    }

    @JavascriptInterface
    public static boolean isUploadJobLogOnCompletion() {
        synchronized (uploadJobLogOnCompletionLock) {
            logger.debug("Checking if job log upload on completion is enabled: {}", uploadJobLogOnCompletion);
            return uploadJobLogOnCompletion;
        }
    }

    @JavascriptInterface
    public static void setUploadJobLogOnCompletion(boolean enabled) {
        synchronized (uploadJobLogOnCompletionLock) {
            logger.debug("Setting job log upload on completion to: {}", enabled);
            ScanningJsInterface.uploadJobLogOnCompletion = enabled;
        }
    }

    private static HttpURLConnection getConnection(String urlText) throws Exception {
        URL url = new URL(urlText);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            httpsConnection.setHostnameVerifier(ALL_HOST_NAMES_ALLOWED);

            // @formatter:off
            final TrustManager[] trustManagers = new TrustManager[] { 
                new X509TrustManager() {
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
                } 
            };
            // @formatter:on

            final SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trustManagers, new SecureRandom());
            final SSLSocketFactory ssf = tls.getSocketFactory();
            httpsConnection.setSSLSocketFactory(ssf);
        }
        return connection;
    }
}
