/*
 * Persists device transactions to per-transaction files in a "transaction" directory so
 * interrupted jobs can be recovered, and manages those files afterwards. append and endWriting
 * feed a per-transaction queue, held in a static registry keyed by transaction id. enqueue starts
 * one writer thread per persister, and writeData appends each queued string as one UTF-8 line,
 * syncing after every line. A new file begins with the transaction JSON and continues with
 * detection-event JSON, which is the layout readPersistedJob parses back. The static helpers list,
 * age-check, purge and delete the stored files.
 */
package com.brarorex.embedded.mf.ricoh.transaction;

import com.google.gson.Gson;
import com.brarorex.embedded.mf.ricoh.hddAccess.FileOperations;
import com.brarorex.embedded.mf.ricoh.tracking.TrackingEvent;
import com.brarorex.util.Redact;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.DetectionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionPersister {
    private static final String INTERRUPTED_TRANSACTION_DIRECTORY = "transaction";
    /**
     * Queue marker that ends a writer loop. writeData never writes it to the file, and
     * readPersistedJob skips any line equal to it.
     */
    private static final String POISON_PILL = "END_TRANSACTION";
    private static final Logger logger = LoggerFactory.getLogger(TransactionPersister.class);
    private static final Gson gson = new Gson();
    /**
     * Holds one persister per transaction id, shared across threads. append adds entries, and the
     * only removal is by a writer that consumed the poison pill and then found the queue empty.
     */
    private static final ConcurrentHashMap<String, TransactionPersister> registry = new ConcurrentHashMap<>();
    private final String transactionId;
    private final FileOperations fileOperations;
    /**
     * Unbounded, so offer in enqueue never refuses a line. Holds JSON lines and the poison pill in
     * arrival order.
     */
    private final BlockingQueue<String> writeQueue;
    /**
     * True while a writer thread is claimed for this persister. compareAndSet on it lets only one
     * caller at a time start a writer.
     */
    private final AtomicBoolean isWriterRunning;

    private TransactionPersister(String transactionId) {
        this.transactionId = transactionId;
        this.fileOperations = FileOperations.getInstance();
        this.writeQueue = new LinkedBlockingQueue<>();
        this.isWriterRunning = new AtomicBoolean(false);
    }

    /**
     * Creates the persister on first use of an id. Only the caller whose putIfAbsent wins queues
     * the transaction JSON, and only if no file for the id exists yet, so a resumed transaction
     * gets no second header line. A null id or null item does nothing. A null detection event adds
     * no line but can still create the persister and queue the header.
     */
    public static void append(DeviceTransaction transaction, TrackingEvent item) {
        String transactionId = transaction.getTransactionId();
        if (transactionId != null && item != null) {
            TransactionPersister persister = registry.get(transactionId);
            if (persister == null) {
                persister = new TransactionPersister(transactionId);
                // Two threads may both have seen null above. putIfAbsent keeps one instance and
                // the loser switches to it; the losing object never queued anything, so it started
                // no thread.
                TransactionPersister existing = registry.putIfAbsent(transactionId, persister);
                logger.debug("Created new transaction persister for {}.", transactionId);
                if (existing != null) {
                    persister = existing;
                }
                if (existing == null && !FileOperations.getInstance().exists(INTERRUPTED_TRANSACTION_DIRECTORY, transactionId)) {
                    persister.enqueue(gson.toJson(transaction));
                }
            }
            DetectionEvent event = item.getDetectionEvent();
            if (event != null) {
                persister.enqueue(gson.toJson(event));
            }
        }
    }

    /**
     * Does nothing for an unknown id. The pill goes behind any lines already queued, so those
     * lines are written before the writer stops.
     */
    public static void endWriting(String transactionId) {
        TransactionPersister persister = registry.get(transactionId);
        if (persister != null) {
            logger.info("Signaling persister for {} to shut down.", transactionId);
            persister.enqueue(POISON_PILL);
        }
    }

    /**
     * True from the first append until a writer has consumed the poison pill with nothing queued
     * behind it.
     */
    public static boolean isInRegistry(String transactionId) {
        return registry.get(transactionId) != null;
    }

    /**
     * Rebuilds a transaction from its stored file: the first line must be DeviceTransaction JSON,
     * and each later line is read as a DetectionEvent. A bad event line is logged and skipped
     * without failing the job, and a count type of -1 is handled like a null event. A null or
     * empty name returns null. A file with no lines is deleted and null returned. Any other
     * failure, such as a malformed first line, returns null and keeps the file.
     */
    public static PersistedTransaction readPersistedJob(String fileName) {
        if (fileName != null && !fileName.isEmpty()) {
            try {
                FileOperations fileOperations = FileOperations.getInstance();
                List<String> lines = fileOperations.readFileAsList(fileOperations.getFullPath(INTERRUPTED_TRANSACTION_DIRECTORY), fileName);
                if (lines != null && !lines.isEmpty()) {
                    DeviceTransaction transaction = gson.fromJson(lines.get(0), DeviceTransaction.class);
                    PersistedTransaction job = new PersistedTransaction(transaction);

                    for(int i = 1; i < lines.size(); ++i) {
                        String line = lines.get(i);
                        if (!POISON_PILL.equals(line)) {
                            try {
                                DetectionEvent detectionEvent = gson.fromJson(line, DetectionEvent.class);
                                if (detectionEvent != null && detectionEvent.getCountType() != -1) {
                                    TrackingEvent trackingEvent = new TrackingEvent(detectionEvent);
                                    job.addEvent(trackingEvent);
                                } else {
                                    logger.error("Converted detection event is null in transaction {} {}", fileName, Redact.redactEmail(line));
                                }
                            } catch (Exception ex) {
                                logger.error("Failed to parse event in transaction {} {}", fileName, Redact.redactEmail(line));
                            }
                        }
                    }

                    return job;
                } else {
                    logger.debug("No data in file {}", fileName);
                    fileOperations.deleteFile(INTERRUPTED_TRANSACTION_DIRECTORY, fileName);
                    return null;
                }
            } catch (Exception ex) {
                logger.error("Error recovering persisted job", ex);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the names in the transaction directory, or null when listing throws.
     */
    public static List<String> getStoredTransactionFiles() {
        FileOperations fileOperations = FileOperations.getInstance();

        try {
            return fileOperations.listFileNames(INTERRUPTED_TRANSACTION_DIRECTORY);
        } catch (Exception e) {
            logger.error("Error during interrupted job recovery scan.", e);
            return null;
        }
    }

    /**
     * Logs how long each stored file has waited, skipping .tmp and .bak names. Ages are truncated:
     * 90 minutes gives toHours 1 and an info line, 30 hours gives a warning, and 45 minutes gives
     * a debug line in minutes. A failure on one file is logged and the loop goes on to the next
     * file.
     */
    public static void logFileAge() {
        try {
            List<File> files = FileOperations.getInstance().listFiles(INTERRUPTED_TRANSACTION_DIRECTORY);
            if (files == null || files.isEmpty()) {
                return;
            }

            for( File file : files) {
                String fileName = file.getName();
                if (!fileName.endsWith(".tmp") && !fileName.endsWith(".bak")) {
                    try {
                        long mtime = file.lastModified();
                        long ageInMillis = System.currentTimeMillis() - mtime;
                        // A modification time ahead of the system clock gives a negative age,
                        // which would otherwise reach the minutes branch.
                        if (ageInMillis < 0L) {
                            logger.warn("Warning: File '{}' modified time is in the future. Clock may be incorrect. Skipping age log.", fileName);
                        } else {
                            long ageInHours = TimeUnit.MILLISECONDS.toHours(ageInMillis);
                            if (ageInHours >= 24L) {
                                logger.warn("CRITICAL: Transaction file '{}' has been pending on the HDD for {} hours. Potential server connection failure.", fileName, ageInHours);
                            } else if (ageInHours >= 1L) {
                                logger.info("Pending transaction file '{}' age: {} hours.", fileName, ageInHours);
                            } else {
                                long ageInMinutes = TimeUnit.MILLISECONDS.toMinutes(ageInMillis);
                                logger.debug("Pending transaction file '{}' age: {} minutes.", fileName, ageInMinutes);
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Error reading pre-loaded file metadata for telemetry of {}", fileName, e);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error during batch log file age check", e);
        }

    }

    /**
     * Deletes stored files whose age in whole days is at least 14, with the same name filter and
     * future-time guard as logFileAge. toDays truncates, so a file 13 days and 23 hours old is
     * kept on this run.
     */
    public static void purgeStaleFiles() {
        List<String> deletedFiles = new ArrayList<>();

        try {
            List<File> files = FileOperations.getInstance().listFiles(INTERRUPTED_TRANSACTION_DIRECTORY);
            if (files == null || files.isEmpty()) {
                return;
            }

            for( File file : files) {
                String fileName = file.getName();
                if (!fileName.endsWith(".tmp") && !fileName.endsWith(".bak")) {
                    try {
                        long mtime = file.lastModified();
                        long ageInMillis = System.currentTimeMillis() - mtime;
                        if (ageInMillis < 0L) {
                            logger.warn("Warning: File '{}' modified time is in the future. Clock may be incorrect. Skipping stale purge.", fileName);
                        } else {
                            long ageInDays = TimeUnit.MILLISECONDS.toDays(ageInMillis);
                            if (ageInDays >= 14L) {
                                logger.warn("CRITICAL: Stale transaction file '{}' is {} days old (Limit is 14). Purging from disk.", fileName, ageInDays);
                                if (delete(fileName)) {
                                    deletedFiles.add(fileName);
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Error checking metadata during purge for {}", fileName, e);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error during batch log file purge check", e);
        }

    }

    /**
     * Returns the result of deleteFile, or false when it throws, so callers see both cases as not
     * deleted.
     */
    public static boolean delete(String fileName) {
        try {
            return FileOperations.getInstance().deleteFile(INTERRUPTED_TRANSACTION_DIRECTORY, fileName);
        } catch (Exception e) {
            logger.error("Error deleting interrupted transaction file.", e);
            return false;
        }
    }

    /**
     * The line is queued before the flag is tried, so a running writer, or one restarting in its
     * finally block, picks it up. Only the caller that flips the flag from false to true starts a
     * thread.
     */
    private void enqueue(String data) {
        this.writeQueue.offer(data);
        if (this.isWriterRunning.compareAndSet(false, true)) {
            (new Thread(this::writeData, "transaction-persister-" + this.transactionId)).start();
        }

    }

    // Appends queued lines to the transaction file until the queue stays idle for 5 seconds or the poison pill arrives.
    private void writeData() {
        boolean isPoisonPillEncountered = false;
        boolean isWriteFailed = false;
        // If the bulk transaction cannot start, the flag is cleared and queued lines stay until
        // the next enqueue starts another writer. The finally block below is not reached on this
        // path.
        if (!this.fileOperations.startBulkTransaction()) {
            this.isWriterRunning.set(false);
            logger.error("Unable to start bulk transaction");
        } else {
            try {
                logger.debug("Starting bulk write transaction");
                // A writer started for the pill alone leaves the file be: opening it would make it
                // again after a successful send has deleted it.
                if (POISON_PILL.equals(this.writeQueue.peek())) {
                    this.writeQueue.poll();
                    isPoisonPillEncountered = true;
                    return;
                }
                // The file is named by the transaction id alone, inside the directory path that
                // createDirectory returns.
                String filePath = this.fileOperations.createDirectory(INTERRUPTED_TRANSACTION_DIRECTORY) + "/" + this.transactionId;

                try (RandomAccessFile randomAccessFile = new RandomAccessFile(filePath, "rw")) {
                    // Mode rw creates a missing file and keeps an existing one, so a later writer
                    // moves to the end and appends without overwriting.
                    if (randomAccessFile.length() > 0L) {
                        randomAccessFile.seek(randomAccessFile.length());
                    }

                    while(true) {
                        // Waiting up to 5 seconds lets a burst of events share one open file. A
                        // null result means the queue stayed empty, and the writer exits without
                        // touching the registry.
                        String data = this.writeQueue.poll(5L, TimeUnit.SECONDS);

                        if (data == null) {
                            return;
                        }

                        if (POISON_PILL.equals(data)) {
                            logger.debug("Poison pill received for {}. Exiting loop.", this.transactionId);
                            isPoisonPillEncountered = true;
                            return;
                        }
                        // Each string becomes one newline-terminated UTF-8 line, which is the unit
                        // readPersistedJob reads back.
                        randomAccessFile.write((data + "\n").getBytes(StandardCharsets.UTF_8));
                        logger.debug("Wrote data line to file {}", filePath);
                        // Syncing after every line forces it to the device before the next poll.
                        randomAccessFile.getFD().sync();
                    }
                } catch (InterruptedException e) {
                    logger.error("File appending interrupted", e);
                    // Restores the interrupt status that poll cleared, for code further up this
                    // thread.
                    Thread.currentThread().interrupt();
                    return;
                }
            } catch (Exception e) {
                logger.error("Exception in Job log file writer thread", e);
                // Marks the failure so the finally block does not start a new writer on the same
                // queue straight away.
                isWriteFailed = true;
                return;
            } finally {
                logger.debug("Ending bulk write transaction");
                this.fileOperations.endBulkTransaction();
                // The flag is cleared before the queue is checked. An item offered while the flag
                // was still true is then caught here and not stranded. After a failed write the
                // lines wait for the next enqueue, as after a failed start.
                this.isWriterRunning.set(false);
                if (!this.writeQueue.isEmpty() && !isWriteFailed) {
                    if (this.isWriterRunning.compareAndSet(false, true)) {
                        // A writer that exited on timeout or on the pill but finds new lines
                        // starts a successor. This thread is created without the
                        // transaction-persister name.
                        new Thread(this::writeData).start();
                    }
                } else if (isPoisonPillEncountered) {
                    logger.debug("Removing transaction from registry");
                    // This is the only place an entry leaves the registry. A later append for the
                    // same id then creates a new persister, which skips the header line because
                    // the file still exists.
                    registry.remove(this.transactionId);
                }

            }

        }
    }
}
