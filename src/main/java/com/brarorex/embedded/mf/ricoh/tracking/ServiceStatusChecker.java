/*
 * Reports whether the copier, scanner, fax or a non-network print job is currently busy, through
 * one shared instance. Each public check is synchronized, hands its query to a one-thread executor
 * and blocks until the answer arrives. Device queries therefore run one at a time, and the
 * unauthorized-attempt counter is only touched from that executor thread. Failures resolve to
 * false, except the printer check, which reports busy for the first two 401 responses in a row.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import com.brarorex.embedded.mf.ricoh.authentication.Users.NetworkJobUserMatcher;
import com.brarorex.embedded.mf.ricoh.concurrent.PaperCutExecutors;
import com.brarorex.embedded.mf.ricoh.device.DeviceInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import jp.co.velralio.ssdk.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.wrapper.common.Request;
import jp.co.velralio.ssdk.wrapper.common.Response;
import jp.co.velralio.ssdk.wrapper.rws.service.fax.Fax;
import jp.co.velralio.ssdk.wrapper.rws.service.fax.GetFaxStatusResponseBody;
import jp.co.velralio.ssdk.wrapper.rws.service.printer.GetJobListResponseBody;
import jp.co.velralio.ssdk.wrapper.rws.service.printer.JobInfo;
import jp.co.velralio.ssdk.wrapper.rws.service.printer.Printer;
import jp.co.velralio.ssdk.wrapper.rws.service.scanner.GetScannerStatusResponseBody;
import jp.co.velralio.ssdk.wrapper.rws.service.scanner.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceStatusChecker {

    private static final Logger logger = LoggerFactory.getLogger(ServiceStatusChecker.class);

    // NOTE: We only ever want one thread for this class to allow thread-safe back-off counts
    private static final ExecutorService executor = PaperCutExecutors.newMaxThreadPool(1);

    /**
     * Consecutive 401 responses to the print job list. It is reset to 0 on a successful list and
     * on every other outcome that returns false.
     */
    private int numUnauthorizedAttempts = 0;

    private ServiceStatusChecker() {}

    /**
     * The instance is created when getInstance first loads this holder class.
     */
    private static final class Holder {

        private static final ServiceStatusChecker INSTANCE = new ServiceStatusChecker();
    }

    public static ServiceStatusChecker getInstance() {
        return Holder.INSTANCE;
    }

    private boolean execute(Callable<Boolean> action, String actionName) {
        try {
            // Blocks the caller until the action finishes. Submission errors, exceptions wrapped
            // by get and interrupts are all logged and give false.
            return executor.submit(action).get();

        } catch (Exception e) {
            logger.error("Error executing {}", actionName, e);
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that get cleared, so callers higher up can still see
                // the interrupt.
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    public synchronized boolean isCopierRunning() {
        return execute(() -> {
            return CopierStatusHelper.isCopierRunning();
        }, "isCopierRunning");
    }

    public synchronized boolean isScannerRunning() {
        return execute(() -> {
            Scanner scanner = new Scanner();
            Request request = new Request();
            try {
                Response<GetScannerStatusResponseBody> scannerStatus = scanner.getScannerStatus(request);
                GetScannerStatusResponseBody body = scannerStatus.getBody();
                String status = body.getScannerStatus();
                List<String> statusReasons = getScannerStatusReasons(body);
                logger.debug("Scanner - status={}, statusReasons={}", status, statusReasons);
                return isRunning(status, statusReasons);

            } catch (Exception e) {
                logger.error("Failed to get scanner status", e);
                return false;
            }
        }, "isScannerRunning");
    }

    private List<String> getScannerStatusReasons(final GetScannerStatusResponseBody body) {
        List<String> statusReasons = new ArrayList<>();
        final GetScannerStatusResponseBody.ScannerStatusReasonsArray array = body.getScannerStatusReasons();
        // A missing reasons array gives an empty list, so isRunning can call contains without a
        // null check.
        if (array != null) {
            for (final GetScannerStatusResponseBody.ScannerStatusReasons statusReason : array) {
                statusReasons.add(statusReason.getScannerStatusReason());
            }
        }
        return statusReasons;
    }

    public synchronized boolean isFaxRunning() {
        // When fax is unavailable, the method returns false without using the executor.
        if (!DeviceInfo.isFaxAvailable()) {
            return false;
        }
        return execute(() -> {
            Fax fax = new Fax();
            Request request = new Request();
            try {
                Response<GetFaxStatusResponseBody> faxStatus = fax.getFaxStatus(request);
                GetFaxStatusResponseBody body = faxStatus.getBody();
                String status = body.getFaxStatus();
                List<String> statusReasons = getFaxStatusReasons(body);
                logger.debug("Fax - status={}, statusReasons={}", status, statusReasons);
                return isRunning(status, statusReasons);

            } catch (Exception e) {
                logger.error("Failed to get fax status", e);
                return false;
            }
        }, "isFaxRunning");
    }

    private List<String> getFaxStatusReasons(final GetFaxStatusResponseBody body) {
        List<String> statusReasons = new ArrayList<>();
        final GetFaxStatusResponseBody.FaxStatusReasonsArray array = body.getFaxStatusReasons();
        if (array != null) {
            for (final GetFaxStatusResponseBody.FaxStatusReasons statusReason : array) {
                statusReasons.add(statusReason.getFaxStatusReason());
            }
        }
        return statusReasons;
    }

    private static boolean isRunning(String status, List<String> statusReasons) {
        // Counts as busy: processing, stopped, or maintenance with a paused reason. For example,
        // maintenance with ["paused"] gives true, maintenance with no reasons gives false, and
        // idle gives false.
        return ("maintenance".equals(status) && statusReasons.contains("paused")) || "processing".equals(status) || "stopped".equals(status);
    }

    public synchronized boolean isUsbPrinterRunning() {
        return execute(() -> {
            Printer printer = new Printer();
            Request request = new Request();
            try {
                final Response<GetJobListResponseBody> result = printer.getJobList(request);
                if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    numUnauthorizedAttempts = 0;
                    Set<String> jobUsers = getJobUsers(result.getBody());
                    boolean isRunning = false;
                    // One job owned by a non-network user is enough to report the printer as busy.
                    for (String jobUserName : jobUsers) {
                        // Any job not owned by a network print job user counts as a USB job
                        if (!NetworkJobUserMatcher.isNetworkPrintJobUser(jobUserName)) {
                            isRunning = true;
                            break;
                        }
                    }
                    logger.debug("Printer - running={}, users={}", isRunning, jobUsers);
                    return isRunning;
                } else {
                    // Falls through to the counter reset and a false result.
                    logger.error("Failed to get printer job list: code={}", result.getStatusCode());
                }

            } catch (InvalidResponseException e) {
                if (e.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // Assume we're running here until we get genuine numbers of unauthorized attempts
                    if (++numUnauthorizedAttempts < 3) {
                        logger.debug("401 Unauthorized - assuming USB printer is running for now");
                        return true;
                    }
                    logger.error("Failed to get print job list: 401 Unauthorized");
                } else {
                    logger.error("Invalid response when retrieving printer job list", e);
                }

            } catch (Exception e) {
                logger.error("Failed to get printer job list", e);
            }
            // Reached by every path that does not return early.
            numUnauthorizedAttempts = 0;
            return false;
        }, "isUsbPrinterRunning");
    }

    private Set<String> getJobUsers(final GetJobListResponseBody body) {
        Set<String> jobUsers = new HashSet<>();
        for (JobInfo jobInfo : body) {
            final String jobStatus = jobInfo.getJobStatus();
            // Only pending, processing and processing_stopped jobs count. The Set merges duplicate
            // user names.
            if ("pending".equals(jobStatus) || "processing".equals(jobStatus) || "processing_stopped".equals(jobStatus)) {
                jobUsers.add(jobInfo.getUserName());
            }
        }
        return jobUsers;
    }
}
