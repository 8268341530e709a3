/*
 * Reads the device description, the network details and whether fax is present, through
 * WebApi.callWebApi, and keeps them in static fields. The description is fetched lazily on first
 * use, and the fax check runs alongside it on a PaperCutExecutors thread. Network details are
 * cached for ten minutes and are fetched only when the Smart SDK version check passes. Fax
 * availability is worked out once and then reused.
 */
package com.brarorex.embedded.mf.ricoh.device;

import com.brarorex.embedded.mf.ricoh.common.SDKVersion;
import com.brarorex.embedded.mf.ricoh.concurrent.PaperCutExecutors;
import com.brarorex.embedded.mf.ricoh.http.WebApi;

import java.net.HttpURLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.co.velralio.ssdk.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.wrapper.common.Request;
import jp.co.velralio.ssdk.wrapper.rws.property.DeviceProperty;
import jp.co.velralio.ssdk.wrapper.rws.property.GetDeviceInfoResponseBody;
import jp.co.velralio.ssdk.wrapper.rws.property.GetNetworkResponseBody;
import jp.co.velralio.ssdk.wrapper.rws.service.fax.Fax;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceInfo {

    /**
     * Each call builds a fresh DeviceProperty and Request and returns just the response body, so
     * WebApi can call it again on each attempt.
     */
    public static final Callable<GetDeviceInfoResponseBody> getDeviceInfo
            = () -> new DeviceProperty().getDeviceInfo(new Request()).getBody();
    public static final Callable<GetNetworkResponseBody> getNetworkInfo
            = () -> new DeviceProperty().getNetwork(new Request()).getBody();

    private static final Logger logger = LoggerFactory.getLogger(DeviceInfo.class);

    private static GetDeviceInfoResponseBody deviceInfo;
    private static GetNetworkResponseBody networkInfo;

    /**
     * 10 minutes gives 600000 ms.
     */
    private static final long NETWORK_CACHE_DURATION_MS = TimeUnit.MINUTES.toMillis(10);
    /**
     * A value of 0 together with a null networkInfo means nothing has been fetched yet, so the
     * first getNetwork call goes to the device.
     */
    private static long lastNetworkFetchTime = 0;

    /**
     * A null Boolean means not yet determined. Once fetchFaxAvailability has run, it always holds
     * true or false.
     */
    private static Boolean faxAvailable;

    public static GetDeviceInfoResponseBody.DeviceDescription getDeviceDescription() {
        // If fetching fails here, the RuntimeException from createDeviceDescription reaches the
        // caller and deviceInfo stays null.
        if (deviceInfo == null) {
            createDeviceDescription();
        }
        return deviceInfo.getDeviceDescription();
    }

    public static GetNetworkResponseBody getNetwork() {
        long now = System.currentTimeMillis();
        // The cache holds while its age is at most 600000 ms. A value fetched at time t is reused
        // at t+600000 and refetched at t+600001. If that refetch fails, null is returned and the
        // old value is left in place.
        if (networkInfo != null && (now - lastNetworkFetchTime) <= NETWORK_CACHE_DURATION_MS) {
            return networkInfo;
        }
        
        logger.debug("Network info cache expired or missing. Fetching fresh data.");
        return getNetworkRealTime();
    }

    /**
     * The holder class is initialised on the first call to isNetworkDetectionSupported, so the
     * version check runs once, with the JVM's class-initialisation locking.
     */
    private static final class IsNetworkDetectionSupportedHolder {
        static final boolean VALUE = SDKVersion.satisfiesSmartSdkVersion(2, 31);
    }

    /**
     * Check if network detection is supported on this system.
     */
    public static boolean isNetworkDetectionSupported() {
        return IsNetworkDetectionSupportedHolder.VALUE;
    }

    /**
     * Returns network detail info without using cached value
     */
    public static GetNetworkResponseBody getNetworkRealTime() {
        // On unsupported systems this returns null without any web call, so getNetwork returns
        // null as well.
        if (!isNetworkDetectionSupported()) {
            return null;
        }
        GetNetworkResponseBody resp = WebApi.callWebApi(getNetworkInfo, "NetworkInfo");
        if (resp != null) {
            // The response and its timestamp are written together under the class lock.
            synchronized (DeviceInfo.class) {
                networkInfo = resp;
                lastNetworkFetchTime = System.currentTimeMillis();
            }
        }
        return resp;
    }

    public static boolean isScannerAvailable() {
        if (deviceInfo == null) {
            createDeviceDescription();
        }
        // A scanner counts as available when the device description has a scanner entry.
        return deviceInfo.getScanner() != null;
    }

    public static boolean isFaxAvailable() {
        if (faxAvailable == null) {
            fetchFaxAvailability();
        }
        // Unboxing is safe here because fetchFaxAvailability always assigns a non-null value.
        return faxAvailable;
    }

    /**
     * Helper to check for fax availability via the RWS API.
     */
    private static void fetchFaxAvailability() {
        // Set once, never to null, so a reader on another thread cannot see null.
        Boolean available = WebApi.callWebApi(() -> {
            Fax fax = new Fax();
            try {
                // A successful status call means fax is present. An HTTP 404 means the fax service
                // is absent. Any other error is rethrown and left to callWebApi.
                fax.getFaxStatus(new Request());
                return true;
            } catch (InvalidResponseException e) {
                if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    return false;
                }
                throw e;
            }
        }, "FaxAvailability");
        
        if (available == null) {
            logger.warn("Unable to determine fax availability. Defaulting to true.");
            available = true;
        }
        faxAvailable = available;
    }

    private static void createDeviceDescription() {
        // Optimize Startup Time: Run fax availability check and device info fetching in parallel
        
        Future<?> faxTask = PaperCutExecutors.getExecutor().submit(() -> {
            fetchFaxAvailability();
        });

        // The device info call runs on this thread while the fax check runs on the executor.
        // faxTask.get() then waits for the fax check before the result is checked.
        logger.info("Fetching device description and fax availability ...");
        try {
            // Device info is critical, so we call it on current thread but it will block if it needs to
            deviceInfo = WebApi.callWebApi(getDeviceInfo, "DeviceInfo");
            
            // Wait for fax task to complete
            faxTask.get();

            // A null result after WebApi's attempts becomes a RuntimeException, which the last
            // catch passes on unchanged.
            if (deviceInfo == null) {
                logger.error("Unable to obtain device info after retries.");
                throw new RuntimeException("Device info error");
            }
            logger.info("Hardware initialization complete. Fax available: {}", faxAvailable);
        } catch (ExecutionException ee) {
            // A failure inside the fax task is logged here and not rethrown.
            logger.error("Error during parallel hardware initialization: {}", ee.getCause() != null ? ee.getCause().getMessage() : ee.getMessage());
        } catch (InterruptedException ie) {
            logger.error("Hardware initialization interrupted.");
            // The interrupt flag is set again so that code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Initialization interrupted", ie);
        } catch (Exception e) {
            // RuntimeExceptions pass through unchanged, while checked exceptions are wrapped.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            logger.error("Unexpected error during hardware initialization", e);
            throw new RuntimeException("Hardware initialization failed", e);
        }
    }
}
