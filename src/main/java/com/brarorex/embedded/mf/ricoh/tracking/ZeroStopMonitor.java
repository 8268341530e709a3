/*
 * Process-wide ledger of how much a restricted user's balance one transaction has used, so jobs
 * can be stopped before the money runs out. start snapshots the balance, clears the ledger, picks
 * which job types are watched and pushes permissions; while a job is running it is only recorded
 * as pending until checkAndApplyPendingStart. Predetection events add to estimated totals and
 * completed events to actual totals, each followed by a JobStopNotifier check tagged with a
 * BalanceType, and the balance getters turn those totals into remaining money. Copy and print
 * costs are summed as money, while scan and fax are counted as pages and priced later by
 * VolumeCostCalculator.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import com.brarorex.embedded.mf.ricoh.Controller;
import com.brarorex.embedded.mf.ricoh.alert.NotificationHelper;
import com.brarorex.embedded.mf.ricoh.authentication.Users.MFUser;
import com.brarorex.embedded.mf.ricoh.config.JobChargingConfig;
import com.brarorex.embedded.mf.ricoh.config.JobChargingManager;
import com.brarorex.embedded.mf.ricoh.config.TrackingConfig;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;
import com.brarorex.embedded.mf.ricoh.transaction.TransactionManager;
import com.brarorex.util.BalanceUtils;
import com.brarorex.util.VolumeCostCalculator;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zero Stop Monitor for predictive budget enforcement.
 * Tracks both estimated costs (from predetection) and actual costs (from event completion).
 */
public class ZeroStopMonitor {
    
    private static final Logger logger = LoggerFactory.getLogger(ZeroStopMonitor.class);
    /**
     * Created lazily by getInstance and never replaced, so all callers share one ledger.
     */
    private static ZeroStopMonitor instance;
    
    /**
     * Set together with hasPendingStart when start is called during a running job;
     * checkAndApplyPendingStart replays start with this user.
     */
    private MFUser pendingUser = null;
    private boolean hasPendingStart = false;
    private String currentAccountName;
    
    /**
     * Predicted totals from addPreDetectionEvent; getEstimatedBalance prices them.
     */
    private int estimatedScanPages = 0;
    private int estimatedFaxPages = 0;
    private BigDecimal estimatedCopyCost = BigDecimal.ZERO;
    /**
     * Balance captured at start; every getter subtracts from this snapshot rather than rereading
     * the user.
     */
    private BigDecimal startingBalance = BigDecimal.ZERO;
    /**
     * Completed totals from addDetectionEvent; getBalance prices them.
     */
    private int totalScanPages = 0;
    private int totalFaxPages = 0;
    /**
     * Ties the ledger to one transaction so a repeated start for it is ignored and stop(String)
     * only ends the right session.
     */
    private String monitoredTransactionId = null;
    private BigDecimal totalCopyCost = BigDecimal.ZERO;
    /**
     * Double.MAX_VALUE means no positive per-side copy price has been seen yet; getOffsetBalance
     * checks for it.
     */
    private double lowestCopyPageCost = Double.MAX_VALUE;

    /**
     * An AtomicBoolean because disableUnfundedFunctions reads it without taking the monitor's
     * lock.
     */
    private AtomicBoolean isMonitoring = new AtomicBoolean(false);
    private boolean isScanMonitored = false;
    private boolean isFaxMonitored = false;
    private boolean isColourCopyMonitored = false;
    private boolean isBWCopyMonitored = false;
    /**
     * start makes these two opposites: offset mode turns predetection off and the other way round.
     */
    private boolean isPredetectionEnabled = false;
    private boolean isOffsetEnabled = false;
    
    // Private constructor for Singleton
    private ZeroStopMonitor() {}
    
    /**
     * Synchronized so two threads cannot each build their own instance.
     */
    public static synchronized ZeroStopMonitor getInstance() {
        if (instance == null) {
            instance = new ZeroStopMonitor();
        }
        return instance;
    }

    public String getAccountName(){
        return currentAccountName;
    }

    /**
     * Initiates the monitoring session for a specific user.
     * Monitoring stays disabled for unrestricted users.
     */
    public synchronized void start(MFUser user) {
        // A session cannot be swapped while a job is running, so the user is parked and the
        // current ledger is left untouched.
        if (EventTracker.getInstance().isJobInProgress()) {
            logger.warn("Active job in progress. Storing user state as pending.");
            this.hasPendingStart = true;
            this.pendingUser = user;
            return;
        }
        // The pending state is dropped before the same-transaction check, so a replayed start for
        // an already monitored transaction only clears it.
        pendingUser = null;
        hasPendingStart = false;
        if (monitoredTransactionId != null
                && TransactionManager.isCurrentTransaction(monitoredTransactionId)) {
            logger.debug("This transaction {} is already monitored.", monitoredTransactionId);
            return;
        }

        // Notifications left over from an earlier session are cleared before the new ledger
        // starts.
        closeZeroStopPopUp();

        monitoredTransactionId = TransactionManager.getCurrentTransactionId();
        estimatedScanPages = 0;
        estimatedFaxPages = 0;
        estimatedCopyCost = BigDecimal.ZERO;
        totalScanPages = 0;
        totalFaxPages = 0;
        totalCopyCost = BigDecimal.ZERO;
        // Resetting the sentinel lets the new session find its own lowest copy price.
        lowestCopyPageCost = Double.MAX_VALUE;

        startingBalance = user.getBalance();
        // A positive page offset selects offset mode and disables predetection; for example an
        // offset of 2 means addPreDetectionEvent ignores every event for this session.
        isOffsetEnabled = PriceCache.getCopyStopPageOffset() > 0;
        isPredetectionEnabled = !isOffsetEnabled;

        // Disabled job types are cleared first so disableUnfundedFunctions below judges every
        // function from scratch.
        user.clearDisabledJobTypes();
        if (user.isRestricted()) {

            isMonitoring.set(true);
            // A function is watched only when its tracking is on and its lowest price is above
            // zero; a free function is never tracked.
            isScanMonitored = TrackingConfig.getInstance().isScanTrackingEnabled() && PriceCache.getLowestScanCost().compareTo(BigDecimal.ZERO) > 0;
            isFaxMonitored = TrackingConfig.getInstance().isFaxTrackingEnabled() && PriceCache.getLowestFaxCost().compareTo(BigDecimal.ZERO) > 0;
            isBWCopyMonitored = TrackingConfig.getInstance().isCopyTrackingEnabled() && PriceCache.getLowestReferenceBwCost().compareTo(BigDecimal.ZERO) > 0;
            isColourCopyMonitored =  TrackingConfig.getInstance().isCopyTrackingEnabled() && PriceCache.getLowestReferenceColorCost().compareTo(BigDecimal.ZERO) > 0;

            JobStopNotifier.disableUnfundedFunctions(user);

            logger.debug("Zero stop monitor enables isMonitoring:{} {}", isMonitoring, TrackingConfig.getInstance().isCopyTrackingEnabled());
        } else {

            // Even here the ledger was reset and permissions are still pushed below, so an
            // unrestricted user's earlier restrictions are lifted.
            isMonitoring.set(false);
            isScanMonitored = false;
            isFaxMonitored = false;
            isBWCopyMonitored = false;
            isColourCopyMonitored = false;
        }

        currentAccountName = user.getCurrentAccountName();
        updateUserPermission(user);
        
        logger.debug("Zero stop monitor started for Transaction - {} Scan:{},Fax:{},BwCopy:{},ColorCopy:{}",
                     monitoredTransactionId, isScanMonitored, isFaxMonitored, isBWCopyMonitored, isColourCopyMonitored);
    }

    /**
     * Does nothing outside a monitored session, so an unrestricted user's permissions are never
     * narrowed here.
     */
    public void disableUnfundedFunctions(MFUser user){
        if(isMonitoring.get()){
            JobStopNotifier.disableUnfundedFunctions(user);
            updateUserPermission(user);
        }
    }

    /**
     * Cancels every notification of the application context, not only the zero-stop pop-up; with
     * no controller or context it returns quietly.
     */
    public void closeZeroStopPopUp(){

        Controller controller = MFApplication.getController();

        if(controller == null || controller.getContext() == null)
            return;

        NotificationHelper.cancelAllNotifications(controller.getContext());

    }

    /**
     * Terminates the monitoring session for a specific transaction.
     * Only stops when the given transaction is the one being monitored.
     */
    public synchronized void stop(String transactionId) {
        // StringUtils.equals is null-safe and treats two nulls as equal, so stop(null) also runs
        // when nothing is being monitored.
        if (StringUtils.equals(monitoredTransactionId, transactionId)) {
            stop();
        }
    }

    /**
     * Also drops any pending start, so a start deferred during a job is lost if stop runs first;
     * currentAccountName and isOffsetEnabled keep their values until the next start.
     */
    public synchronized void stop() {
        isMonitoring.set(false);
        isScanMonitored = false;
        isFaxMonitored = false;
        isBWCopyMonitored = false;
        isColourCopyMonitored = false;
        isPredetectionEnabled = false;

        estimatedScanPages = 0;
        estimatedFaxPages = 0;
        estimatedCopyCost = BigDecimal.ZERO;
        totalScanPages = 0;
        totalFaxPages = 0;
        totalCopyCost = BigDecimal.ZERO;
        lowestCopyPageCost = Double.MAX_VALUE;
        startingBalance = BigDecimal.ZERO;
        pendingUser = null;
        hasPendingStart = false;
        monitoredTransactionId = null;
        closeZeroStopPopUp();

        logger.debug("ZeroStopMonitor stopped: monitoring disabled, ledger cleared, and popup cancelled.");
    }

    private double calculateCost(TrackingEvent event) {
        // Price of a single event, chosen by paper size, grayscale and whether it is side 2.
        return PriceCache.getPrice(event.getPaperSize(), event.isGrayscale(), event.isSide2());
    }

    /**
     * Keeps the smallest positive per-side price seen; for example prices 0.10, 0.08 and then 0.12
     * leave 0.08, and zero or negative prices are ignored.
     */
    private void updateOffSetCost(double perSidedPrice) {

        if(perSidedPrice <= 0)
            return;

        if (lowestCopyPageCost > perSidedPrice) {
            lowestCopyPageCost = perSidedPrice;
            logger.debug("Lowest cost updated to: {}", perSidedPrice);
        }
    }

    public synchronized boolean isTrackedEvent(TrackingEvent event) {

        // Print and copy events share the copy flags, chosen by colour; scan and fax use their own
        // flags, and any other event counts as tracked.
        if (event.isPrintEvent() || event.isCopyEvent()) {

            if (event.isGrayscale()) {
                if(!isBWCopyMonitored)
                    return false;
            }
            else{
                if(!isColourCopyMonitored)
                    return false;
            }
      }

      if(event.isScanEvent() && !isScanMonitored)
          return false;

      if(event.isFaxEvent() && !isFaxMonitored)
          return false;

      return true;
    }

    private void stopIfInsufficientBalance(TrackingEvent event, JobStopNotifier.BalanceType type, boolean isImminent){

        // Scan and fax events only add pages; the stop check runs for copy and print events alone.
        if(event.isScanEvent() || event.isFaxEvent())
            return;

        JobStopNotifier.stopIfInsufficientBalance(MFApplication.getController().getContext(), event, type, isImminent);

    }

    /**
     * Updates actual cost totals when an event completes.
     */
    public synchronized void addDetectionEvent(TrackingEvent event) {

        if(!isMonitoring.get())
            return;

        if(!isTrackedEvent(event))
            return;

        if (event.isPrintEvent() || event.isCopyEvent()) {

            double detectionSpecificCost = calculateCost(event);

            // An event with no positive price is dropped before the totals, the log and the stop
            // check.
            if(detectionSpecificCost <= 0)
                return;

            totalCopyCost = totalCopyCost.add(BalanceUtils.toBigDecimal(detectionSpecificCost));

            if(isOffsetEnabled){
                // Handling Duplex to Simplex Offset by calculating the cost for one side then checking duplex
                double perSidedPrice;

                // Side 2 uses the raw duplex price and side 1 the simplex price, so the lowest
                // cost is always per printed side.
                if(event.isSide2()){
                    perSidedPrice = PriceCache.getRawDuplexPrice(event.getPaperSize(), event.isGrayscale());
                }
                else{
                    perSidedPrice = PriceCache.getPrice(event.getPaperSize(),event.isGrayscale(), false);
                }

                updateOffSetCost(perSidedPrice);
            }
        }

        if (event.isScanEvent()) {
            totalScanPages += event.getCount();
        }
        if (event.isFaxEvent()) {
            // Fax pages are multiplied by destinations; 3 pages sent to 2 recipients add 6.
            totalFaxPages += event.getCount() * event.getSendCount();
        }

        logger.debug("addDetectionEvent processed: eventType={}, cost={}, count={}, totalCopyCost={}, totalScanPages={}, totalFaxPages={}",
                event.getJobType(), event.getCost(), event.getCount(), totalCopyCost, totalScanPages, totalFaxPages);

        // Offset mode makes the check use the balance with the page offset reserved.
        JobStopNotifier.BalanceType type = JobStopNotifier.BalanceType.STANDARD;
        if(isOffsetEnabled)
            type = JobStopNotifier.BalanceType.OFFSET_BALANCE;

        // Without any predetection estimates the check is made as imminent
        if(estimatedCopyCost.compareTo(BigDecimal.ZERO) <= 0 && estimatedFaxPages <= 0 && estimatedScanPages <= 0){
            // In offset mode addPreDetectionEvent never runs, so estimates stay zero unless
            // resetEstimates copied totals into them and every completed event is checked as
            // imminent.
            stopIfInsufficientBalance(event, type, true);
        } else {
            stopIfInsufficientBalance(event, type, false);
        }
    }

    /**
     * Updates estimated cost totals from predetection alerts.
     */
    public synchronized void addPreDetectionEvent(TrackingEvent event) {

        // Only predetection mode collects estimates; in offset mode the call is a no-op.
        if(!isMonitoring.get() || !isPredetectionEnabled)
            return;

        if(!isTrackedEvent(event))
            return;

        if(event.isPrintEvent() || event.isCopyEvent()){

            double detectionSpecificCost = calculateCost(event);

            if(detectionSpecificCost <= 0)
                return;

            estimatedCopyCost = estimatedCopyCost.add(BalanceUtils.toBigDecimal(detectionSpecificCost));

            double perSidedPrice;

            if(event.isSide2()){
                perSidedPrice = PriceCache.getRawDuplexPrice(event.getPaperSize(), event.isGrayscale());
            }
            else{
                perSidedPrice = PriceCache.getPrice(event.getPaperSize(), event.isGrayscale(), false);
            }

            // The lowest per-side price is tracked here too; getOffsetBalance uses it only while
            // the page offset is nonzero.
            updateOffSetCost(perSidedPrice);

        }

        if (event.isScanEvent()) {
            estimatedScanPages += event.getCount();
        }

        if (event.isFaxEvent()) {
            estimatedFaxPages += event.getCount() * event.getSendCount();
        }

        logger.debug("addPreDetectionEvent processed: eventType={}, cost={}, count={}, estimatedCopyCost={}, estimatedScanPages={}, estimatedFaxPages={}",
                event.getJobType(), event.getCost(), event.getCount(), estimatedCopyCost, estimatedScanPages, estimatedFaxPages);

        // Every tracked predetection is checked as imminent against the pre-balance.
        stopIfInsufficientBalance(event, JobStopNotifier.BalanceType.PRE_BALANCE, true);

    }

    /**
     * Rebases the predictions on what has actually completed, dropping predicted but unfinished
     * work; 10 estimated scan pages with 4 completed become 4.
     */
    public synchronized void resetEstimates() {

        estimatedScanPages = totalScanPages;
        estimatedFaxPages = totalFaxPages;
        estimatedCopyCost = totalCopyCost;
        logger.debug("resetEstimates: aligned estimates with actual completed totals (estimatedScanPages={}, estimatedFaxPages={}, estimatedCopyCost={})",
                estimatedScanPages, estimatedFaxPages, estimatedCopyCost);
    }

    public synchronized boolean hasPendingStart() {
        return hasPendingStart;
    }

    public synchronized void checkAndApplyPendingStart() {

        // start checks again for a running job, so the user may simply be parked once more.
        if (hasPendingStart && pendingUser != null) {
            logger.info("Applying pending ZeroStopMonitor start for user: {}", pendingUser.getUsername());
            start(pendingUser);
        }
    }

    /**
     * Calculates the current available balance by deducting actual completed costs.
     */
    public synchronized BigDecimal getBalance() {
        JobChargingConfig config = JobChargingManager.getJobChargingConfig();
        // A null charging config passes a null model on to VolumeCostCalculator.
        BigDecimal totalScanCost = VolumeCostCalculator.calculateScanCost(totalScanPages, config != null ? config.getScanModel() : null);
        BigDecimal totalFaxCost = VolumeCostCalculator.calculateFaxCost(totalFaxPages, config != null ? config.getFaxModel() : null);

        // A negative starting balance returns zero before anything is subtracted.
        if(startingBalance.compareTo(BigDecimal.ZERO) < 0)
            return BigDecimal.ZERO;
        
        // For example a start of 5.00 with 1.20 of copies, 0.30 of scan and no fax gives 3.50.
        BigDecimal resultBalance = startingBalance
            .subtract(totalCopyCost)
            .subtract(totalScanCost)
            .subtract(totalFaxCost);
            
        logger.debug("getBalance:  startingBalance={}, totalCopyCost={}, scanCost={}, faxCost={}, resultBalance={}",
                startingBalance, totalCopyCost, totalScanCost, totalFaxCost, resultBalance);
        
        return resultBalance;
    }

    /**
     * Calculates the current available balance by deducting estimated predetection costs.
     */
    public synchronized BigDecimal getEstimatedBalance() {
        JobChargingConfig config = JobChargingManager.getJobChargingConfig();
        BigDecimal totalEstimatedScanCost = VolumeCostCalculator.calculateScanCost(estimatedScanPages, config != null ? config.getScanModel() : null);
        BigDecimal totalEstimatedFaxCost = VolumeCostCalculator.calculateFaxCost(estimatedFaxPages, config != null ? config.getFaxModel() : null);
        
        // Subtracts from startingBalance as it stands, so a negative starting balance gives a
        // negative result here.
        BigDecimal resultBalance = startingBalance 
            .subtract(estimatedCopyCost)
            .subtract(totalEstimatedScanCost)
            .subtract(totalEstimatedFaxCost);

        logger.debug("getEstimatedBalance:  startingBalance={}, estimatedCopyCost={}, scanCost={}, faxCost={}, resultBalance={}",
                startingBalance, estimatedCopyCost, totalEstimatedScanCost, totalEstimatedFaxCost, resultBalance);
        
        return resultBalance;
    }

    public synchronized BigDecimal getOffsetBalance() {
        BigDecimal resultBalance;

        // A reserve is taken only once a copy price was seen and the offset is nonzero; otherwise
        // the plain balance is returned.
        if(lowestCopyPageCost != Double.MAX_VALUE && PriceCache.getCopyStopPageOffset() != 0){
            // The reserve is the cheapest side times the offset pages, e.g. 0.05 x 4 = 0.20,
            // worked out in double before conversion.
            BigDecimal offsetCost = BigDecimal.valueOf(lowestCopyPageCost * PriceCache.getCopyStopPageOffset());
            resultBalance = getBalance().subtract(offsetCost);

            logger.debug("getOffsetBalance: lowestCopyPageCost={}, offsetPageCount={}, offsetCost={}, resultBalance={}",
                    lowestCopyPageCost, PriceCache.getCopyStopPageOffset(), offsetCost, resultBalance);
        }
        else{
            resultBalance = getBalance();
            logger.debug("getOffsetBalance (bypassed/no-offset):  resultBalance={}", resultBalance);
        }

        return resultBalance;

    }
    /**
     * Skips quietly when no controller or context exists, so permissions are not pushed then.
     */
    private void updateUserPermission(MFUser user){

        Controller controller = MFApplication.getController();

        if(controller == null || controller.getContext() == null)
            return;

        UserPermission.updateUserPermissions(controller.getContext(), user);
    }

}
