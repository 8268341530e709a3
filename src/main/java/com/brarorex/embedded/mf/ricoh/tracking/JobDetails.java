/*
 * Gathers the pages a user's jobs produced in three lists: copy, scan and fax entries. Appending
 * merges into an existing entry with the same key, adding its pages. Copies are keyed by price
 * line, scans and faxes by destination, and an unmatched entry is added as new. Each method that
 * reads or changes the lists locks this object. Results leave as a page total, one row per entry,
 * or a copy made through the copy constructor.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job details recorded since the last known logging point.
 */
public class JobDetails {

    private static final Logger logger = LoggerFactory.getLogger(JobDetails.class);

    private final List<CopyDetails> copyDetails;
    private final List<ScanJobDetails> scanDetails;
    private final List<FaxJobDetails> faxDetails;

    public JobDetails() {
        this.copyDetails = new ArrayList<>();
        this.scanDetails = new ArrayList<>();
        this.faxDetails = new ArrayList<>();
    }

    /**
     * Makes new lists holding the same entries, so a later append or clear on either object leaves
     * the other's lists unchanged.
     */
    public JobDetails(JobDetails details) {
        this.copyDetails = new ArrayList<>();
        this.scanDetails = new ArrayList<>();
        this.faxDetails = new ArrayList<>();
        this.copyDetails.addAll(details.copyDetails);
        this.scanDetails.addAll(details.scanDetails);
        this.faxDetails.addAll(details.faxDetails);
    }

    /**
     * Null counts as empty, so callers need no null check.
     */
    public static boolean isEmpty(JobDetails details) {
        return details == null || (details.getCopies().isEmpty() && details.getScans().isEmpty()
                && details.getFaxes().isEmpty());
    }


    /**
     * Each incoming entry goes through the same merge as a single append, so matching keys in the
     * two objects add their pages together rather than appear twice.
     */
    public synchronized void appendDetails(JobDetails details) {
        for (CopyDetails copy : details.copyDetails) {
            appendCopyDetails(copy);
        }
        for (ScanJobDetails scan : details.scanDetails) {
            appendScanDetails(scan);
        }
        for (FaxJobDetails fax : details.faxDetails) {
            appendFaxDetails(fax);
        }
    }

    public synchronized void appendCopyDetails(CopyDetails details) {

        // Linear search by price line; the first match takes the pages, so entries added through
        // this method keep one entry per price line.
        for (int i = 0; i < copyDetails.size(); i++) {
            final CopyDetails currentEntry = copyDetails.get(i);
            if (currentEntry.getPriceLine().equals(details.getPriceLine())) {
                copyDetails.set(i, currentEntry.addCount(details.numPages));
                logger.debug("JobDetails after adding copy (updated): {}", this);
                return;
            }
        }

        copyDetails.add(new CopyDetails(details));
        logger.debug("JobDetails after adding copy (new): {}", this);
    }

    /**
     * Takes pages off the entry with the same price line: 5 pages minus 2 leaves 3, while minus 5
     * or more removes the entry. With no matching price line nothing changes.
     */
    public synchronized void subtractCopyDetails(CopyDetails details) {
        final ListIterator<CopyDetails> iterator = copyDetails.listIterator();
        while (iterator.hasNext()) {
            final CopyDetails currentEntry = iterator.next();
            if (currentEntry.getPriceLine().equals(details.getPriceLine())) {
                final CopyDetails newEntry = currentEntry.addCount(-details.numPages);
                if (newEntry.numPages > 0) {
                    iterator.set(newEntry);
                } else {
                    iterator.remove();
                }
                return;
            }
        }
    }

    /**
     * Returns the internal list itself, not a copy; the lock is held only while handing it out.
     */
    synchronized Collection<CopyDetails> getCopies() {
        return copyDetails;
    }

    synchronized Collection<ScanJobDetails> getScans() {
        return scanDetails;
    }

    synchronized Collection<FaxJobDetails> getFaxes() {
        return faxDetails;
    }

    public synchronized void appendScanDetails(ScanJobDetails details) {
        for (int i = 0; i < scanDetails.size(); i++) {
            final ScanJobDetails currentEntry = scanDetails.get(i);
            // StringUtils.equals treats two null destinations as equal, so they merge as well; an
            // existing 3-page entry plus a 4-page append to the same destination becomes one
            // 7-page entry.
            if (StringUtils.equals(currentEntry.destination, details.destination)) {
                scanDetails.set(i, currentEntry.addCount(details.numPages));
                logger.debug("JobDetails after adding scan (updated): {}", this);
                return;
            }
        }

        scanDetails.add(new ScanJobDetails(details.destination, details.numPages));
        logger.debug("JobDetails after adding scan (new): {}", this);
    }

    public synchronized void appendFaxDetails(FaxJobDetails details) {
        for (int i = 0; i < faxDetails.size(); i++) {
            final FaxJobDetails currentEntry = faxDetails.get(i);
            if (StringUtils.equals(currentEntry.destination, details.destination)) {
                faxDetails.set(i, currentEntry.addCount(details.numPages));
                logger.debug("JobDetails after adding fax (updated): {}", this);
                return;
            }
        }

        faxDetails.add(new FaxJobDetails(details.destination, details.numPages));
        logger.debug("JobDetails after adding fax (new): {}", this);
    }

    /**
     * Sums pages over all three kinds: copies of 4, scans of 2 and a fax of 6 give 12.
     */
    public synchronized int getTotalPages() {
        int numPages = 0;
        for (CopyDetails copies : copyDetails) {
            numPages += copies.getPages();
        }
        for (ScanJobDetails scans : scanDetails) {
            numPages += scans.getPages();
        }
        for (FaxJobDetails faxes : faxDetails) {
            numPages += faxes.getPages();
        }
        return numPages;
    }

    public synchronized void clear() {
        copyDetails.clear();
        scanDetails.clear();
        faxDetails.clear();
    }

    /**
     * Rows come out copies first, then scans, then faxes, one row per entry; the capacity is set
     * to the entry count up front.
     */
    public synchronized Vector<Vector<Object>> toVectorOfVectors() {
        final Vector<Vector<Object>> jobVectors = new Vector<>(
                copyDetails.size() + scanDetails.size() + faxDetails.size());

        for (CopyDetails currentCopyDetails : copyDetails) {
            jobVectors.add(currentCopyDetails.toJobVector());
        }
        for (ScanJobDetails currentScanDetails : scanDetails) {
            jobVectors.add(currentScanDetails.toJobVector());
        }
        for (FaxJobDetails currentFaxDetails : faxDetails) {
            jobVectors.add(currentFaxDetails.toJobVector());
        }

        return jobVectors;
    }


    /**
     * Used by the debug lines after each append; it prints copies, scans and faxes in that order.
     */
    @Override
    public synchronized String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("copies", String.valueOf(copyDetails))
                .append("scans", String.valueOf(scanDetails))
                .append("faxes", String.valueOf(faxDetails))
                .toString();
    }

}
