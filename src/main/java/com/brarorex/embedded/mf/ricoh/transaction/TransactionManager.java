package com.brarorex.embedded.mf.ricoh.transaction;

import com.brarorex.embedded.mf.ricoh.authentication.Auth;
import com.brarorex.embedded.mf.ricoh.authentication.Users.MFUser;
import com.brarorex.embedded.mf.ricoh.concurrent.PaperCutExecutors;
import com.brarorex.embedded.mf.ricoh.http.ApiCallback;
import com.brarorex.embedded.mf.ricoh.server.ServerApi;
import com.brarorex.embedded.mf.ricoh.http.TransactionException;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;
import com.brarorex.embedded.mf.ricoh.tracking.EventTracker;
import com.brarorex.embedded.mf.ricoh.tracking.JobDetails;
import com.brarorex.embedded.mf.ricoh.tracking.ZeroStopMonitor;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionManager {
    private static final Logger logger = LoggerFactory.getLogger(TransactionManager.class);

    private static TransactionManager instance;
    private final AtomicBoolean isProcessingFailedQueue = new AtomicBoolean(false);
    private DeviceTransaction currentTransaction;
    private final AtomicBoolean isProcessingTransactionQueue = new AtomicBoolean(false);
    private final Queue<Runnable> pendingUpdates = new ConcurrentLinkedQueue<>();

    private TransactionManager() {
        // Private constructor for singleton
    }

    /**
     * The lazy creation is synchronized so that concurrent first calls share one instance.
     */
    public static  synchronized TransactionManager getInstance() {
        if (instance == null) {
            instance = new TransactionManager();
        }
        return instance;
    }

    /**
     * @return The currently active transaction, or null if none.
     */
    public DeviceTransaction getCurrentTransaction() {
        return currentTransaction;
    }

    void setCurrentTransaction(DeviceTransaction currentTransaction) {
        this.currentTransaction = currentTransaction;


        // Any pending zero-stop start is applied only once a transaction exists.
        // FailedTransactionQueue is kept told which id is live, and null means none.
        if (currentTransaction != null) {
            ZeroStopMonitor.getInstance().checkAndApplyPendingStart();
            FailedTransactionQueue.setCurrentTransactionId(currentTransaction.getTransactionId());
        } else {
            FailedTransactionQueue.setCurrentTransactionId(null);
        }
    }

    /**
     * Async method to attempt to start a transaction for a user.
     * @param callback Callback to report success or failure.
     */
    public void startTransactionAsync(Callback callback) {
        logger.info("startTransactionAsync: method started");
        Auth auth = MFApplication.getController().getAuth();
        if (auth.getMfUser() == null) {
            // A DeviceTransaction requires a user name. If no user has logged in,
            // we cannot begin a transaction.
            callback.onFailure(new IllegalStateException("No logged in user."));
            return;
        }
        final String username = auth.getMfUser().getUsername();

        // An update in progress ends the current transaction before it begins a new one, so
        // currentTransaction can be null for a while even though a replacement is coming. Checking
        // the queue flag keeps a login start from racing that replacement.
        if (currentTransaction == null && !isProcessingTransactionQueue.get()) {
            TransactionAlarmReceiver.sendTransactionIntent(MFApplication.getController().getContext());
            final String effectiveSharedAccountId = "";
            logger.info("Starting device transaction for user '{}' with account '{}'", username, effectiveSharedAccountId);

            ServerApi.getInstance().beginDeviceTransactionAsync(username, effectiveSharedAccountId, new ApiCallback<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> responseBody) {
                    // A login transaction always starts with no shared account, an empty comment
                    // and not invoiced.
                    setCurrentTransaction(DeviceTransaction.fromMap(responseBody, username, effectiveSharedAccountId, "", false));
                    EventTracker.getInstance().beginDeviceMonitoring();
                    logger.info("Started device transaction with ID: {}", currentTransaction.getTransactionId());
                    callback.onSuccess();
                }
                @Override
                public void onFailure(Exception e) {
                    logger.error("Failed to begin device transaction.", e);
                    callback.onFailure(e);
                }
            });
        } else {
            logger.warn("Cannot start a new transaction, one is already active.");
            callback.onFailure(new IllegalStateException("A transaction is already active."));
        }
    }

    public void startTransactionForLogin() {
        // Runs on the executor so the login path is not held up. Failures are only logged, and
        // nothing is retried here.
        PaperCutExecutors.submit(() -> {
            startTransactionAsync(new Callback() {
                @Override
                public void onSuccess() {
                    logger.info("Background transaction started successfully after login.");
                }
                @Override
                public void onFailure(Exception e) {
                    logger.error("Failed to start background transaction after login.", e);
                }
            });
        });
    }


    /**
     * Enqueues a task to update the current transaction's account details.
     * All operations are serialized to prevent state collisions.
     *
     * @param taskRunner A Runnable that performs the update task when executed.
     */
    private void enqueueUpdate(Runnable taskRunner) {
        // The first task runs at once on the caller's thread while this lock is held, so every
        // execute method must only check state and hand its slow work to the executor. The flag
        // stays true until triggerNextUpdate finds the queue empty. Because of that, every path
        // through an execute method must end in exactly one triggerNextUpdate call, or all later
        // updates wait forever.
        synchronized(pendingUpdates) {
            // Attempt to set the flag from false to true. If successful, start processing.
            if (isProcessingTransactionQueue.compareAndSet(false, true)) {
                taskRunner.run();
            } else {
                // Another process is running, so add this task to the queue.
                pendingUpdates.add(taskRunner);
            }
        }
    }

    /**
     * Runs the next queued update on whichever thread delivered the previous callback. The
     * processing flag is cleared only here, when nothing is left to run.
     */
    private void triggerNextUpdate() {
        // Under enqueueUpdate's lock, so a task cannot be queued between the empty poll and the
        // flag's clearing.
        synchronized (pendingUpdates) {
            // Take the next waiting task, if any.
            Runnable nextTask = pendingUpdates.poll(); // poll() gets and removes the head
            if (nextTask == null) {
                isProcessingTransactionQueue.set(false); // Unlocks for the next update
                return;
            }

            // Run the next task in the queue.
            nextTask.run();
        }
    }

    public void updateCurrentAccount() {
        enqueueUpdate(this::executeCurrentAccountUpdate);
    }


    /**
     * Async method to restart the current transaction with its current account details.
     * This will end the current transaction and start a new one.
     */
    private void executeCurrentAccountUpdate() {
        DeviceTransaction transaction = currentTransaction;
        if (transaction == null) {
            triggerNextUpdate();
            return;
        }
        // These values are read before the end call, because ending the transaction sets
        // currentTransaction to null.
        final String effectiveSharedAccountId = transaction.getSharedAccountId();
        final String newComment = currentTransaction.getComment();
        final boolean newInvoiced = currentTransaction.isInvoiced();

        // The end step waits on a job polling loop, so it runs on the executor rather than the
        // thread holding the update lock.
        PaperCutExecutors.submit(() -> endTransactionAsync(new Callback() {
            @Override
            public void onSuccess() {
                // Get the current user from the auth object every time this method is called.
                MFUser mfUser = MFApplication.getController().getAuth().getMfUser();
                if (mfUser == null) {
                    logger.debug("Not creating new transaction no logged in user");
                    triggerNextUpdate();
                    return;
                }
                String userName = mfUser.getUsername();
                ServerApi.getInstance().beginDeviceTransactionAsync(userName, effectiveSharedAccountId, new ApiCallback<Map<String, Object>>() {
                    @Override
                    public void onSuccess(Map<String, Object> responseBody) {
                        try {
                            setCurrentTransaction(DeviceTransaction.fromMap(responseBody, userName, effectiveSharedAccountId, newComment, newInvoiced));
                            EventTracker.getInstance().beginDeviceMonitoring();

                            logger.info("New transaction started with ID: {}", currentTransaction.getTransactionId());
                            MFApplication.getController().notifyAccountUpdateComplete(true);
                        } finally {
                            triggerNextUpdate();
                        }
                    }
                    @Override
                    public void onFailure(Exception e) {
                        try {
                            logger.error("Failed to begin new transaction for shared account update.", e);
                            MFApplication.getController().notifyAccountUpdateComplete(false);
                            // After a failed begin, the old transaction has already been ended, so
                            // no transaction stays current.
                            setCurrentTransaction(null); // Ensure we don't keep a dead transaction
                        } finally {
                            triggerNextUpdate();
                        }
                    }
                });
            }
            @Override
            public void onFailure(Exception e) {
                try {
                    logger.error("Failed to end current transaction for shared account update. A new transaction will not be started.", e);
                    MFApplication.getController().notifyAccountUpdateComplete(false);
                    // The transaction may have been queued as failed, but either way it is no
                    // longer live.
                    setCurrentTransaction(null); // Ensure we don't keep a dead transaction
                } finally {
                    triggerNextUpdate();
                }
            }
        }));
    }

    public void updateSharedAccount(String sharedAccountId, String newComment, boolean newInvoiced) {
        enqueueUpdate(() -> executeSharedAccountUpdate(sharedAccountId, newComment, newInvoiced));
    }

    /**
     * Async method to update the shared account for the current transaction.
     * This will end the current transaction and start a new one.
     *
     * @param sharedAccountId The new shared account ID.
     */
    private void executeSharedAccountUpdate(String sharedAccountId, String newComment, boolean newInvoiced) {
        DeviceTransaction transaction = currentTransaction;
        if (transaction == null) {
            logger.warn("Cannot update shared account, no active transaction.");
            triggerNextUpdate();
            return;
        }

        // Null and empty both mean no shared account. This matches the empty id used when a login
        // transaction starts.
        if (sharedAccountId == null) {
            sharedAccountId = "";
        }
        // Only the account id is compared. A change to the comment or the invoiced flag alone does
        // not restart the transaction.
        if (sharedAccountId.equals(transaction.getSharedAccountId())) {
            logger.debug("Shared account is unchanged. Nothing to do.");
            triggerNextUpdate();
            return;
        }

        logger.info("Shared account changed to '{}'. Ending current transaction and starting a new one.", sharedAccountId);
        final String effectiveSharedAccountId = sharedAccountId;

        PaperCutExecutors.submit(() -> endTransactionAsync(new Callback() {
            @Override
            public void onSuccess() {
                Auth auth = MFApplication.getController().getAuth();
                MFUser mfUser = auth.getMfUser();
                if (mfUser == null) {
                    logger.debug("Not creating new transaction no logged in user");
                    triggerNextUpdate();
                    return;
                }
                final String userName = mfUser.getUsername();
                
                ServerApi.getInstance().beginDeviceTransactionAsync(userName, effectiveSharedAccountId, new ApiCallback<Map<String, Object>>() {
                    @Override
                    public void onSuccess(Map<String, Object> responseBody) {
                        try {
                            setCurrentTransaction(DeviceTransaction.fromMap(responseBody, userName, effectiveSharedAccountId, newComment, newInvoiced));
                            EventTracker.getInstance().beginDeviceMonitoring();
                            logger.info("New transaction started with ID: {}", currentTransaction.getTransactionId());
                        } finally {
                            triggerNextUpdate();
                        }
                    }
                    @Override
                    public void onFailure(Exception e) {
                        try {
                            logger.error("Failed to begin new transaction for shared account update.", e);
                            setCurrentTransaction(null); // Ensure we don't keep a dead transaction
                        } finally {
                            triggerNextUpdate();
                        }
                    }
                });
            }
            @Override
            public void onFailure(Exception e) {
                try {
                    logger.error("Failed to end current transaction for shared account update. A new transaction will not be started.", e);
                    setCurrentTransaction(null); // Ensure we don't keep a dead transaction
                } finally {
                    triggerNextUpdate();
                }
            }
        }));
    }


    /**
     * Async method to end the current transaction.
     * It waits for any in-progress jobs to complete before sending the data to the server.
     * @param callback Callback to report success or failure.
     */
    public void endTransactionAsync(Callback callback) {
        // Takes a local copy because the completion callbacks clear currentTransaction, while the
        // ended transaction's id is still needed afterwards.
        DeviceTransaction endedTransaction = currentTransaction;
        if (endedTransaction == null) {
            logger.warn("No active transaction to end.");
            // With nothing to end this still reports success, so an account update can go on to
            // begin a fresh transaction.
            callback.onSuccess();
            return;
        }

        String endedTransactionId = endedTransaction.getTransactionId();
        logger.info("Ending transaction {} for user '{}'", endedTransactionId, endedTransaction.getUsername());

        // 1. Wait for any currently running job to finish
        waitForJobCompletion(() -> {
            // 2. Capture the final state from the tracker
            JobDetails finalJobDetails = EventTracker.getInstance().endDeviceMonitoring();
            // Stop the ZeroStopMonitor when the transaction ends, if no start is pending.
            if (!ZeroStopMonitor.getInstance().hasPendingStart()) {
                ZeroStopMonitor.getInstance().stop(endedTransactionId);
            }
            // Writing stops before the send. The persisted copy is deleted only after the server
            // accepts it, so a failed send still leaves it on disk.
            TransactionPersister.endWriting(endedTransactionId);
            // 3. Attempt to send the completed transaction
            attemptToSendTransactionAsync(endedTransaction, finalJobDetails, new Callback() {
                @Override
                public void onSuccess() {
                    TransactionPersister.delete(endedTransactionId);
                    // On success, clear the current transaction
                    setCurrentTransaction(null);
                    callback.onSuccess();
                }

                @Override
                public void onFailure(Exception e) {
                    logger.warn("Failed to send previous transaction. Adding to queue.", e);
                    // On failure, add to the queue for later processing
                    FailedTransactionQueue.add(new IncompleteTransaction(endedTransaction, finalJobDetails));
                    // The failure is still passed to the callback. Account updates treat that as a
                    // reason not to begin a new transaction.
                    setCurrentTransaction(null); // Transaction is now "handled" (i.e., queued)
                    callback.onFailure(e);
                }
            });
        });
    }

    /**
     * Processes the queue of failed transactions.
     * The work is done asynchronously on a background thread.
     */
    public void processFailedQueue() {
        // Use a compare-and-set to prevent multiple async processors from running simultaneously.
        if (!isProcessingFailedQueue.compareAndSet(false, true)) {
            logger.debug("Already processing failed transaction queue. Skipping.");
            return;
        }
        // This is a one-time snapshot. Transactions queued while it is processed are handled by a
        // later call.
        List<IncompleteTransaction> failedTransactions = FailedTransactionQueue.readAll();
        if (failedTransactions.isEmpty()) {
            isProcessingFailedQueue.set(false);
            return;
        }

        logger.info("Found {} failed transactions in the queue. Attempting to resubmit.", failedTransactions.size());
        Iterator<IncompleteTransaction> iterator = failedTransactions.iterator();

        // Start processing by submitting the first recursive call to the executor
        PaperCutExecutors.submit(() -> processNextInQueue(iterator));
    }
    
    /**
     * Method that processes the failed transactions queue
     * @param iterator The iterator for the queue
     */
    private void processNextInQueue(Iterator<IncompleteTransaction> iterator) {
        // Items are sent one at a time, in list order. Each next step is resubmitted to the
        // executor instead of being called directly from the callback, so a long queue does not
        // build up a deep call chain.
        if (iterator.hasNext()) {
            IncompleteTransaction itx = iterator.next();
            logger.debug("Attempting to send failed transaction {} from queue.", itx.getJobDetails().toString());

            attemptToSendTransactionAsync(itx.getDeviceTransaction(), itx.getJobDetails(), new Callback() {
                @Override
                public void onSuccess() {
                    FailedTransactionQueue.remove(itx);
                    // Recursively call the next step, submitting it to the executor.
                    PaperCutExecutors.submit(() -> processNextInQueue(iterator));
                }

                @Override
                public void onFailure(Exception e) {
                    // A failed item stays in FailedTransactionQueue, and only a success removes
                    // it. This means one bad entry does not stop the rest from being tried.
                    logger.warn("Still failed to send transaction {} from queue. It will be retried later.", itx.getDeviceTransaction().getTransactionId(), e);
                    // Continue with the next item even if this one failed, submitting it to the executor.
                    PaperCutExecutors.submit(() -> processNextInQueue(iterator));
                }
            });
        } else {
            // End of the line.
            logger.info("Finished processing failed queue.");
            isProcessingFailedQueue.set(false);
        }
    }

    /**
     * Performs a single asynchronous attempt to send a completed transaction to the server.
     */
    private void attemptToSendTransactionAsync(DeviceTransaction deviceTx, JobDetails jobDetails, Callback callback) {
        ServerApi.getInstance().completeDeviceTransactionAsync(
                deviceTx.getTransactionId(),
                -1.0,
                jobDetails.toVectorOfVectors(),
                deviceTx.getComment(),
                deviceTx.isInvoiced(),
                new ApiCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        logger.info("Successfully completed device transaction: {}", deviceTx.getTransactionId());
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // Only a TransactionException gets the retry with a new transaction. Any
                        // other error goes straight to the callback, so the caller queues the
                        // transaction.
                        if (e instanceof TransactionException) {
                            logger.warn("Server reported unknown transaction. Retrying once by starting a new transaction.", e);
                            attemptWithNewTransactionAsync(deviceTx, jobDetails, callback);
                        } else {
                            logger.error("Failed to send transaction {} due to connection error.", deviceTx.getTransactionId(), e);
                            callback.onFailure(e);
                        }
                    }
                });
    }

    /**
     * A helper for the single asynchronous retry attempt with a new transaction.
     */
    private void attemptWithNewTransactionAsync(DeviceTransaction oldDeviceTx, JobDetails jobDetails, Callback callback) {
        // The replacement transaction is used only for this completion. It never becomes
        // currentTransaction, and it carries over the old user, account, comment and invoiced
        // flag. If its own completion fails, it is not retried again.
        ServerApi.getInstance().beginDeviceTransactionAsync(oldDeviceTx.getUsername(), oldDeviceTx.getSharedAccountId(), new ApiCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> responseBody) {
                DeviceTransaction newDeviceTx = DeviceTransaction.fromMap(responseBody, oldDeviceTx.getUsername(), oldDeviceTx.getSharedAccountId(), oldDeviceTx.getComment(), oldDeviceTx.isInvoiced());
                logger.info("Retrying with new transaction ID: {}", newDeviceTx.getTransactionId());
                
                // Now, attempt to complete the transaction with the new ID
                ServerApi.getInstance().completeDeviceTransactionAsync(
                        newDeviceTx.getTransactionId(), -1.0, jobDetails.toVectorOfVectors(),
                        newDeviceTx.getComment(), newDeviceTx.isInvoiced(), new ApiCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                logger.info("Successfully completed device transaction on retry: {}", newDeviceTx.getTransactionId());
                                callback.onSuccess();
                            }
                            @Override
                            public void onFailure(Exception retryException) {
                                logger.error("Failed to complete device transaction even on retry.", retryException);
                                callback.onFailure(retryException);
                            }
                        });
            }
            @Override
            public void onFailure(Exception e) {
                logger.error("Failed to begin new transaction during retry.", e);
                callback.onFailure(e);
            }
        });
    }

    /**
     * Blocks one executor thread and polls once per second, with no upper limit on the wait. An
     * interrupt ends the wait, but onComplete still runs and the transaction is ended anyway.
     */
    private void waitForJobCompletion(Runnable onComplete) {
        PaperCutExecutors.submit(() -> {
            logger.debug("Checking if a job is in progress before ending the transaction...");
            while (EventTracker.getInstance().isJobInProgress()) {
                try {
                    logger.debug("Job in progress, waiting for {}ms", 1000);
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    logger.warn("Interrupted while waiting for job to complete", e);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            logger.debug("No job in progress, proceeding.");
            onComplete.run();
        });
    }

    /**
     * Callback interface for transaction operations.
     */
    public interface Callback {
        void onSuccess();

        void onFailure(Exception e);
    }

    /**
     * Returns false when there is no current transaction, whatever id is passed.
     */
    public static boolean isCurrentTransaction(String transactionId) {
        if(getInstance().getCurrentTransaction() != null) {
            return StringUtils.equals(getInstance().getCurrentTransaction().getTransactionId(), transactionId);
        }
        return false;
    }

    public static String getCurrentTransactionId() {
        if(getInstance().getCurrentTransaction() != null) {
            return getInstance().getCurrentTransaction().getTransactionId();
        }
        return null;
    }
}
