package com.brarorex.embedded.mf.ricoh.transaction;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread-safe, persistent queue for storing failed or in-flight job events.
 * This implementation uses a file-based persistence model where each job is
 * stored as an individual file.
 */
public class FailedTransactionQueue {

    private static final Logger logger = LoggerFactory.getLogger(FailedTransactionQueue.class);

    // Thread-safe in-memory cache of the queue to avoid repeated file I/O
    private static ConcurrentHashMap<String, IncompleteTransaction> cachedQueue = new ConcurrentHashMap<>();

    // Static utility class; no instances
    private FailedTransactionQueue() {
    }

    // Track the currently active job ID to prevent reading it prematurely.
    private static volatile String activeTransactionId = null;

    /**
     * Starts at 0, so once uptime exceeds one day the first call refreshes regardless of isLoaded.
     */
    private static long lastCheckTime = 0;
    private static final long TRANSACTION_CHECK_INTERVAL_MS = TimeUnit.DAYS.toMillis(1); // 1 Day

    // Static flag to track initialization status
    private static boolean isLoaded = false;

    /**
     * Sets the ID of the transaction currently being actively processed by the
     * user. This tells the reader to skip this ID to avoid reading it while it
     * is still being written.
     *
     */
    public static void setCurrentTransactionId(String transactionId) {
        // Volatile because it is written without the class lock, while readAllFromDisk reads it
        // under the lock.
        activeTransactionId = transactionId;
    }

    /**
     * Handles the initial load or periodic refresh of the cached state from the
     * persistence layer. This should only run `readAllFromDisk` if the data is
     * stale or uninitialized.
     */
    public static synchronized void loadFailedTransactions() {
        // elapsedRealtime counts from boot, so wall-clock changes do not shift the one-day
        // interval. A refresh never clears the cache; disk entries are put over cached ones with
        // the same ID.
        long currentTime = SystemClock.elapsedRealtime();
        boolean shouldRefresh = (currentTime - lastCheckTime) > TRANSACTION_CHECK_INTERVAL_MS;

        // Check if data needs to be loaded initially OR if the existing data is stale.
        if (!isLoaded || shouldRefresh) {
            // Read from file system into the cache
            readAllFromDisk();

            // Update the tracking variables
            lastCheckTime = currentTime;

            // Log final state after load/reload
            logger.info("Loaded {} failed transactions into memory.", cachedQueue.size());
        }
    }

    public static synchronized void add(IncompleteTransaction failedTransaction) {
        // Null or empty transactions are ignored, and getTransactionId would throw on a null
        // deviceTransaction.
        if (failedTransaction == null || failedTransaction.isEmpty()) {
            return;
        }

        // Loading first matters: a first load run after the put would overwrite this entry with
        // the disk copy under the same ID. This method only updates memory and writes nothing to
        // disk.
        loadFailedTransactions();

        cachedQueue.put(failedTransaction.getTransactionId(), failedTransaction);

        logger.info("Added a failed transaction to the persistence queue.");
    }

    /**
     * Removes a specific event record from the queue, typically after a
     * successful redelivery.
     *
     * @param failedTransaction The event record to remove.
     */
    public static synchronized void remove(IncompleteTransaction failedTransaction) {
        if (failedTransaction == null || failedTransaction.isEmpty()) {
            return;
        }
        loadFailedTransactions(); // Ensures cachedQueue is up-to-date

        // Deleting the file is what makes removal last. A cache-only removal would be undone by
        // the next refresh.
        TransactionPersister.delete(failedTransaction.getTransactionId());

        // Remove the record from the in-memory cache to provide a consistent view immediately
        cachedQueue.remove(failedTransaction.getTransactionId());
    }

    public static synchronized List<IncompleteTransaction> readAll() {
        // Always ensures the cached data is ready before returning the retry list.
        loadFailedTransactions();
        // Returns a copy, so callers can iterate while other threads add or remove.
        return new ArrayList<>(cachedQueue.values());
    }

    /**
     * Private helper to read all files and reconstruct the failed transactions,
     * populating the cachedQueue.
     */
    private static void readAllFromDisk() {
        List<String> storedTransactionFiles = TransactionPersister.getStoredTransactionFiles();
        // A null listing leaves isLoaded false, so the next call reads the disk again.
        // lastCheckTime is still updated by the caller.
        isLoaded = storedTransactionFiles != null;

        if (storedTransactionFiles != null && !storedTransactionFiles.isEmpty()) {
            // Read once so the whole pass compares against one value even if
            // setCurrentTransactionId runs meanwhile.
            String currentActiveId = activeTransactionId;
            for (String fileName : storedTransactionFiles) {
                try {
                    // Do NOT read the transaction that is currently active/closing.
                    // Let the main thread finish writing it.
                    if (fileName.equals(currentActiveId)) {
                        logger.debug("Skipping currently active/closing transaction {}", fileName);
                        continue;
                    }

                    // Skip files that are still registered in the persister as being written
                    if (TransactionPersister.isInRegistry(fileName)) {
                        logger.debug("Skipping transaction being written to disk {}", fileName);
                        continue;
                    }

                    logger.debug("Reading interrupted transaction {}.", fileName);

                    PersistedTransaction persistedTransaction = TransactionPersister.readPersistedJob(fileName);

                    // An unreadable file is deleted rather than retried on later refreshes.
                    if (persistedTransaction == null) {
                        logger.debug("Error reading transaction {}.", fileName);
                        TransactionPersister.delete(fileName);
                        continue;
                    }

                    if (persistedTransaction.isValid()) {
                        logger.info("Recovered interrupted transaction: {}", fileName);
                        IncompleteTransaction failedTransaction = persistedTransaction.toIncompleteTransaction();
                        // Keyed by the ID stored inside the file, not by the file name.
                        cachedQueue.put(failedTransaction.getDeviceTransaction().getTransactionId(), failedTransaction);
                    } else {
                        logger.debug("Error unrecoverable transaction {}.", fileName);
                        TransactionPersister.delete(fileName);
                    }
                } catch (Exception e) {
                    // This is the main safety net for corrupted file data.
                    logger.error("Error during interrupted job recovery from file {}."
                            + "Deleting corrupted file.", fileName, e);
                    // Any failure on one file deletes only that file, and the loop goes on with
                    // the next.
                    TransactionPersister.delete(fileName);
                }
            }
        }
    }
}
