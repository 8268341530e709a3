/*
 * Turns copy tracking events into CopyDetails entries on a JobDetails total and works out which
 * pages were duplex. Each side-1 event adds a one-page simplex entry and keeps it on a stack for
 * its paper size. A side-2 event pops the latest side 1 of the same size and replaces it in the
 * totals with a duplex entry. Handling is gated by the copy-tracking setting. The pending side-1
 * stacks belong to this updater instance and are guarded by its lock.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import com.brarorex.embedded.mf.ricoh.config.TrackingConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CopyJobDetailsUpdater extends JobDetailsUpdater {
    /**
     * Pending side-1 entries per paper size. The map is created lazily, and a key is removed when
     * its list empties.
     */
    private Map<String, List<CopyDetails>> side1Copies = null;

    @Override
    protected boolean isFunctionEnabledOnDevice() {
        return TrackingConfig.getInstance().isCopyTrackingEnabled();
    }

    @Override
    protected void updateJobDetailsWithEvent(TrackingEvent event, JobDetails jobDetails) {
        addToJobDetails(event.getPaperSize(), event.isGrayscale(), event.isSide2(), jobDetails);
    }

    @Override
    protected String getLoggableEvent(TrackingEvent event) {
        return (event.isCopyEvent() ? "Copy" : "Print") + " event - Paper: " + event.getPaperSize() +
                ", Grayscale: " + event.isGrayscale() +
                " (" + event.getColorMode() + "), Side 2: " + event.isSide2() +
                ", Count: " + event.getCount() + ", User ID: " + event.getUserId();
    }

    private void addToJobDetails(String paperSize, boolean isGrayscale, boolean isSide2, JobDetails totals) {
        // Arguments are paper size, duplex, grayscale and pages, so isSide2 becomes the duplex
        // flag and a side-2 event is recorded as one duplex page.
        CopyDetails copyDetails = new CopyDetails(paperSize, isSide2, isGrayscale, 1);

        // For example, an A4 side 1 adds simplex A4 ×1 and is stacked. A following A4 side 2
        // removes that simplex entry and adds duplex ×1 for side 1. It then adds duplex ×1 for
        // side 2 itself.
        if (isSide2) {
            CopyDetails lastSide1 = removeLastSide1(paperSize);
            // When a side 2 has no pending side 1, only the error is logged, and the side-2 entry
            // is still appended below.
            if (lastSide1 == null) {
                logger.error("No matching {} side 1 copy.", paperSize);
            } else {
                changeToDuplex(lastSide1, paperSize, totals);
            }
        } else {
            addSide1(copyDetails, paperSize);
        }

        logger.debug("Add copy {}", copyDetails);
        // Appended for both sides, after any duplex conversion.
        totals.appendCopyDetails(copyDetails);
    }

    private synchronized void addSide1(CopyDetails copyDetails, String paperSize) {
        if (side1Copies == null) {
            side1Copies = new HashMap<>();
        }
        List<CopyDetails> copies = side1Copies.get(paperSize);
        if (copies == null) {
            copies = new ArrayList<>();
            side1Copies.put(paperSize, copies);
        }
        copies.add(copyDetails);
    }

    /**
     * Change the last previously printed/copied side 1 of printed pages
     * from simplex to duplex.
     */
    private void changeToDuplex(CopyDetails simplexSide1, String paperSize, JobDetails jobDetails) {
        logger.debug("Remove simplex side 1 copy {}", simplexSide1);
        jobDetails.subtractCopyDetails(simplexSide1);

        // re-add side 1 as duplex with the same page count
        var duplexSide1 = new CopyDetails(paperSize, true, simplexSide1.isGrayscale(), simplexSide1.getPages());
        logger.debug("Add duplex side 1 copy {}", duplexSide1);
        jobDetails.appendCopyDetails(duplexSide1);
    }

    /**
     * Removes the last element, so side 2 pairs with the most recent unmatched side 1 of that
     * size. It returns null when none is pending.
     */
    private synchronized CopyDetails removeLastSide1(String paperSize) {
        CopyDetails side1 = null;

        if (side1Copies != null) {
            List<CopyDetails> copies = side1Copies.get(paperSize);
            if (copies != null && !copies.isEmpty()) {
                side1 = copies.remove(copies.size() - 1);
                if (copies.isEmpty()) {
                    side1Copies.remove(paperSize);
                }
            }
        }

        return side1;
    }
}
