/*
 * Works out which copy, scan and fax functions a restricted user can no longer afford, and alerts
 * the user when a job is stopped. stopIfInsufficientBalance reads a balance through BalanceType
 * and has disableUnfundedFunctions turn off permission flags and record the stopped types on the
 * user. It then pushes the permissions with UserPermission.updateUserPermissions and matches the
 * newly stopped types against the current event. The thresholds are PriceCache's lowest costs, and
 * a zero threshold never stops its function. The user's disabled-type list is the state read later
 * by showNotificationOnJobStart.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import android.content.Context;

import com.brarorex.embedded.mf.ricoh.Controller;
import com.brarorex.embedded.mf.ricoh.alert.NotificationHelper;
import com.brarorex.embedded.mf.ricoh.authentication.Users.MFUser;
import com.brarorex.embedded.mf.ricoh.config.TrackingConfig;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobStopNotifier {
    private static final Logger logger = LoggerFactory.getLogger(JobStopNotifier.class);

    /**
     * Chooses which balance figure the stop check uses; each constant reads the ZeroStopMonitor
     * singleton at the moment getValue is called, so nothing is cached here.
     */
    public enum BalanceType {
        STANDARD {
            @Override
            public BigDecimal getValue() {
                return ZeroStopMonitor.getInstance().getBalance();
            }
        },
        PRE_BALANCE {
            @Override
            public BigDecimal getValue() {
                return ZeroStopMonitor.getInstance().getEstimatedBalance();
            }
        },
        OFFSET_BALANCE {
            @Override
            public BigDecimal getValue() {
                return ZeroStopMonitor.getInstance().getOffsetBalance();
            }
        };

        public abstract BigDecimal getValue();
    }

    /**
     * Returns early when there is no user, the user is not restricted or the event is null. The
     * dialog appears only when the event's job is among the types stopped by this call, not by an
     * earlier one.
     */
    public static void stopIfInsufficientBalance(Context context, TrackingEvent event,
                                                 JobStopNotifier.BalanceType balanceType, boolean isDialogRequested) {
        MFUser mfUser = MFApplication.getController().getAuth().getMfUser();
        if (mfUser == null || !mfUser.isRestricted() || event == null) {
            return;
        }

        // For a pre-balance check, an event whose job is already blocked by the user's disabled
        // list skips both the re-evaluation and the permission push.
        if (isCurrentJobStopped(mfUser.getDisabledJobTypes().toArray(new JobStopNotifier.StoppedJobType[0]), event)
                && balanceType == JobStopNotifier.BalanceType.PRE_BALANCE) {
            logger.debug("Bypassing stopIfInsufficientBalance: Current JobType is already disabled.");
            return;
        }

        JobStopNotifier.StoppedJobType[] newlyDisable = disableUnfundedFunctions(mfUser, balanceType);
        // Runs even when nothing new was stopped.
        UserPermission.updateUserPermissions(context, mfUser);

        if (isCurrentJobStopped(newlyDisable, event)) {
            logger.debug("Current job stopped by balance type check {}", balanceType);
            if (isDialogRequested) {
                NotificationHelper.showAlertDialogNotification(context, "Low balance. Job stopped.");
            }
        }
    }

    /**
     * Rebuilds the stop list from scratch against the standard balance; clearing it first matters
     * because the two-argument form skips any type already in the list.
     */
    public static void disableUnfundedFunctions(MFUser user) {
        user.clearDisabledJobTypes();
        disableUnfundedFunctions(user, JobStopNotifier.BalanceType.STANDARD);
    }

    /**
     * Where the balance is below a tracked function's lowest cost, clears that permission and adds
     * the type to the user's disabled list. The returned array holds only the types whose flag
     * went from true to false in this call; a type that was already not permitted is recorded but
     * not returned. A null user yields an empty array.
     */
    public static StoppedJobType[] disableUnfundedFunctions(MFUser user, JobStopNotifier.BalanceType balanceType) {
        if (user == null) {
            return new StoppedJobType[0];
        }

        // Locking on the user keeps concurrent checks from interleaving their changes to the same
        // user's flags and list.
        synchronized (user) {
            TrackingConfig trackerOptions = TrackingConfig.getInstance();
            BigDecimal localBalance = balanceType.getValue();
            List<StoppedJobType> newStops = new ArrayList<>();

            // Copy Stop Logic
            if (trackerOptions.isCopyTrackingEnabled()) {
                if (!user.getDisabledJobTypes().contains(StoppedJobType.COPY)) {
                    // Thresholds are the lowest copy costs of the reference price line
                    BigDecimal lowestBw = PriceCache.getLowestReferenceBwCost();
                    BigDecimal lowestColor = PriceCache.getLowestReferenceColorCost();

                    // A balance below the lowest black-and-white cost stops both copy types,
                    // otherwise only colour can stop. Example: lowest BW 0.05, lowest colour 0.20
                    // and balance 0.10 stops colour copy only, while balance 0.03 stops both. A
                    // zero threshold means no positive price and never stops anything.
                    if (lowestBw.compareTo(BigDecimal.ZERO) > 0 && localBalance.compareTo(lowestBw) < 0) {
                        if (user.isCopyingPermitted()) {
                            user.setCopyingPermitted(false);
                            newStops.add(StoppedJobType.COPY);
                        }
                        if (user.isColorCopyingPermitted()) {
                            user.setColorCopyingPermitted(false);
                            newStops.add(StoppedJobType.COLOR_COPY);
                        }

                        // Both types are listed even if their flags were already off, so later
                        // calls skip the whole copy block.
                        user.getDisabledJobTypes().add(StoppedJobType.COLOR_COPY);
                        user.getDisabledJobTypes().add(StoppedJobType.COPY);
                        logger.debug("Disabling all copy permissions due to insufficient balance [{}] < lowest copy cost [{}]", localBalance, lowestBw);
                    }
                    else if (lowestColor.compareTo(BigDecimal.ZERO) > 0 && localBalance.compareTo(lowestColor) < 0 &&
                            !user.getDisabledJobTypes().contains(StoppedJobType.COLOR_COPY)) {
                        if (user.isColorCopyingPermitted()) {
                            user.setColorCopyingPermitted(false);
                            newStops.add(StoppedJobType.COLOR_COPY);
                        }

                        user.getDisabledJobTypes().add(StoppedJobType.COLOR_COPY);
                        logger.debug("Disabling colour copy permissions due to insufficient balance [{}] < lowest colour copy cost [{}]", localBalance, lowestColor);
                    }
                }
            }

            // Scan Stop Logic
            if (trackerOptions.isScanTrackingEnabled() && !user.getDisabledJobTypes().contains(StoppedJobType.SCAN)) {
                BigDecimal lowestScan = PriceCache.getLowestScanCost();
                // Same rule as copying; for example, a lowest scan cost of 0.02 and a balance of
                // 0.01 stop scanning.
                if (lowestScan.compareTo(BigDecimal.ZERO) > 0 && localBalance.compareTo(lowestScan) < 0) {
                    logger.debug("Disabling scan permissions due to insufficient balance [{}] < lowest scan cost [{}]", localBalance, lowestScan);
                    if (user.isScanningPermitted()) {
                        user.setScanningPermitted(false);
                        newStops.add(StoppedJobType.SCAN);
                    }
                    user.getDisabledJobTypes().add(StoppedJobType.SCAN);
                }
            }

            // Fax Stop Logic
            if (trackerOptions.isFaxTrackingEnabled() && !user.getDisabledJobTypes().contains(StoppedJobType.FAX)) {
                BigDecimal lowestFax = PriceCache.getLowestFaxCost();
                if (lowestFax.compareTo(BigDecimal.ZERO) > 0 && localBalance.compareTo(lowestFax) < 0) {
                    logger.debug("Disabling fax permissions due to insufficient balance [{}] < lowest fax cost [{}]", localBalance, lowestFax);
                    if (user.isFaxingPermitted()) {
                        user.setFaxingPermitted(false);
                        newStops.add(StoppedJobType.FAX);
                    }
                    user.getDisabledJobTypes().add(StoppedJobType.FAX);
                }
            }

            return newStops.toArray(new StoppedJobType[0]);
        }
    }

    /**
     * Copy and print events match COPY when grayscale and COLOR_COPY when in colour; print events
     * also match PRINT or COLOR_PRINT in the same way, and scan and fax match their own type. Null
     * or empty input gives false. Comparing JobType with == holds because its constants are its
     * only instances.
     */
    private static boolean isCurrentJobStopped(StoppedJobType[] stopped, TrackingEvent event) {
        if (stopped == null || stopped.length == 0 || event == null) {
            return false;
        }
        JobType jobType = event.getJobType();
        for (StoppedJobType st : stopped) {
            if (jobType == JobType.COPY || jobType == JobType.PRINT) {
                if (event.isGrayscale() && st == StoppedJobType.COPY) {
                    return true;
                }
                if (!event.isGrayscale() && st == StoppedJobType.COLOR_COPY) {
                    return true;
                }
            }
            if (jobType == JobType.SCAN && st == StoppedJobType.SCAN) {
                return true;
            }
            if (jobType == JobType.FAX && st == StoppedJobType.FAX) {
                return true;
            }
            if (jobType == JobType.PRINT) {
                if (event.isGrayscale() && st == StoppedJobType.PRINT) {
                    return true;
                }
                if (!event.isGrayscale() && st == StoppedJobType.COLOR_PRINT) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Shows the alert when the job type named by the intent action is already in the current
     * user's disabled list; no user or an unmapped action shows nothing.
     */
    public static void showNotificationOnJobStart(Context context, String intentAction) {
        MFUser mfUser = Controller.getCurrentUser();

        if (mfUser != null) {
            JobStopNotifier.StoppedJobType stoppedType = mapActionToStoppedType(intentAction);
            if (stoppedType != null && mfUser.getDisabledJobTypes().contains(stoppedType)) {
                NotificationHelper.showAlertDialogNotification(context, "Low balance. Job stopped.");
            }
        }
    }

    /**
     * Matches the action string exactly; any other value, null included, gives null.
     */
    private static JobStopNotifier.StoppedJobType mapActionToStoppedType(String action) {
        if ("jp.co.velralio.isdk.sdkservice.function.copy.AsyncJobEvent.JOB_EVENT".equals(action)) {
            return JobStopNotifier.StoppedJobType.COPY;
        } else if ("jp.co.velralio.isdk.sdkservice.function.scan.AsyncJobEvent.JOB_EVENT".equals(action)) {
            return JobStopNotifier.StoppedJobType.SCAN;
        } else if ("jp.co.velralio.isdk.sdkservice.function.fax.AsyncJobEvent.JOB_EVENT".equals(action)) {
            return JobStopNotifier.StoppedJobType.FAX;
        } else if ("jp.co.velralio.isdk.sdkservice.function.print.AsyncJobEvent.JOB_EVENT".equals(action)) {
            return JobStopNotifier.StoppedJobType.PRINT;
        }

        return null;
    }

    public enum StoppedJobType {
        COPY,
        COLOR_COPY,
        PRINT,
        COLOR_PRINT,
        SCAN,
        FAX
    }
}
