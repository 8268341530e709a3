package com.brarorex.embedded.mf.ricoh.tracking;

import com.brarorex.util.Locales;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.DetectionEvent;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The `TrackingEvent` class is responsible for wrapping detection events and extracting relevant data.
 * It also provides utility methods for accessing event details such as job type, paper size, and more.
 */
public class TrackingEvent {

    // Logger instance for capturing debug and error information
    private static final Logger logger = LoggerFactory.getLogger(TrackingEvent.class);

    // Standard paper size definitions
    public static final String PAPERSIZE_LETTER = "LETTER";
    public static final String PAPERSIZE_A4 = "A4";
    /**
     * Stripped by normalizePaperSize, so "iso_a4_landscape" looks up the same entry as "iso_a4".
     */
    private static final String LANDSCAPE_SUFFIX = "_landscape";

    // Map for paper size mappings from device-specific values
    private static final Map<String, String> PAPER_SIZE_MAP = createPaperSizeMap();

    // Cost of the event (if applicable)
    private double cost = 0;

    // The underlying detection event object
    private final DetectionEvent detectionEvent;

    /**
     * Constructor to initialize the tracking event.
     *
     * @param detectionEvent the underlying detection event
     */
    public TrackingEvent(DetectionEvent detectionEvent){
        this.detectionEvent = detectionEvent;
    }

    /**
     * Creates and initializes the paper size mapping table.
     * This maps device-specific paper sizes to standardized values.
     *
     * @return an unmodifiable map of paper sizes
     */
    private static Map<String, String> createPaperSizeMap() {
        // Keys must be lowercase because normalizePaperSize lowercases before lookup, so a
        // mixed-case key would never match. Several device values share one name, e.g. "ledger"
        // and "size_11x17" both give "11X17".
        Map<String, String> paperSizeMap = new HashMap<>();
        paperSizeMap.put("iso_a0", "A0");
        paperSizeMap.put("iso_a1", "A1");
        paperSizeMap.put("iso_a2", "A2");
        paperSizeMap.put("iso_a3", "A3");
        paperSizeMap.put("iso_a4", "A4");
        paperSizeMap.put("iso_a5", "A5");
        paperSizeMap.put("iso_a6", "A6");
        paperSizeMap.put("iso_a7", "A7");
        paperSizeMap.put("iso_c5", "C5");
        paperSizeMap.put("iso_c6", "C6");
        paperSizeMap.put("jis_b0", "JIS-B0");
        paperSizeMap.put("jis_b1", "JIS-B1");
        paperSizeMap.put("jis_b2", "JIS-B2");
        paperSizeMap.put("jis_b3", "JIS-B3");
        paperSizeMap.put("jis_b4", "JIS-B4");
        paperSizeMap.put("jis_b5", "JIS-B5");
        paperSizeMap.put("jis_b6", "JIS-B6");
        paperSizeMap.put("jis_b7", "JIS-B7");
        paperSizeMap.put("na_letter", PAPERSIZE_LETTER);
        paperSizeMap.put("ledger", "11X17");
        paperSizeMap.put("size_11x17", "11X17");
        paperSizeMap.put("c", "ANSI_C");
        paperSizeMap.put("d", "ANSI_D");
        paperSizeMap.put("e", "ANSI_E");
        paperSizeMap.put("na_legal", "LEGAL");
        paperSizeMap.put("na_8x10", "QUARTO");
        paperSizeMap.put("na_10x14_envelope", "10X14");
        paperSizeMap.put("na_10x15_envelope", "10X15");
        paperSizeMap.put("monarch_envelope", "3.875X7.5");
        paperSizeMap.put("size_8x10h", "8X10.5");
        paperSizeMap.put("executive", "EXECUTIVE");
        paperSizeMap.put("invoice", "STATEMENT");
        paperSizeMap.put("na_9x12_envelope", "9X12");
        paperSizeMap.put("size_12x18", "12X18");
        paperSizeMap.put("size_18x24", "18X24");
        paperSizeMap.put("size_24x36", "24X36");
        paperSizeMap.put("size_36x48","36X48");
        paperSizeMap.put("size_30x42","30X42");
        paperSizeMap.put("size_8qx13", "FOOLSCAP");
        paperSizeMap.put("size_8hx13", "FOLIO");
        paperSizeMap.put("dl_env", "ENVELOPE_DL");
        paperSizeMap.put("na_number_10_envelope", "ENVELOPE_10");
        paperSizeMap.put("mexico_oficio", "OFICIO");
        paperSizeMap.put("size_8hx12", "RA4");
        paperSizeMap.put("size_13x19", "13X19");
        paperSizeMap.put("size_21x30", "21X30");
        paperSizeMap.put("size_8k", "8K");
        paperSizeMap.put("size_16k", "16K");
        paperSizeMap.put("sra3", "SRA3");
        paperSizeMap.put("sra4", "SRA4");
        paperSizeMap.put("custom", "CUSTOM");
        paperSizeMap.put("custom_size", "CUSTOM");
        paperSizeMap.put("size_8qx14", "8.25X14");
        paperSizeMap.put("size_8x13", "8X13");
        paperSizeMap.put("size_9hx11","9.5X11");
        paperSizeMap.put("size_11x14", "11X14");
        paperSizeMap.put("size_11x15", "11X15");
        paperSizeMap.put("size_12x14h", "12x14.5");
        paperSizeMap.put("size_12_6x18_5", "12.6X18.5");
        paperSizeMap.put("size_12_6x19_2", "12.6x19.2");
        paperSizeMap.put("size_13x18", "13X18");
        paperSizeMap.put("size_13x19q", "13X19.25");

        // Shared by every instance through the static field, so it is never modified after class
        // initialisation.
        return Collections.unmodifiableMap(paperSizeMap);
    }

    /**
     * Returns the cost of the associated event.
     *
     * @return the cost of the event
     */
    public double getCost() {
        return cost;
    }

    /**
     * Sets the cost of the associated event.
     *
     * @param cost the cost to set
     */
    public void setCost(double cost) {
        this.cost = cost;
    }

    /**
     * Returns the raw detection event object.
     *
     * @return the detection event
     */
    public DetectionEvent getDetectionEvent() {
        return detectionEvent;
    }

    /**
     * Returns a string representation of the event for debugging.
     *
     * @return a formatted string with event details
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this).
                append("count", getCount()).
                append("type", getEventType()).
                append("userId", getUserId()).toString();
    }

    // Event type check methods
    boolean isCopyEvent() {
        // Count type codes are 0 copy, 1 scan, 2 print and 3 fax. These checks and the getJobType
        // switch must use the same codes.
        return getEventType() == 0;
    }

    boolean isPrintEvent() {
        return getEventType() == 2;
    }

    boolean isScanEvent() {
        return getEventType() == 1;
    }

    boolean isFaxEvent() {
        return getEventType() == 3;
    }

    /**
     * Retrieves the paper size for the event.
     * Handles cases where the paper size is missing for scan jobs.
     *
     * @return the paper size, or a default size if unspecified
     */
    String getPaperSize() {
        String ps = detectionEvent.getPaperSize();
        // Scan size is used only when the paper size is null and the event is a scan. Any other
        // event with a null paper size falls to the default.
        ps = normalizePaperSize(ps == null && isScanEvent() ? detectionEvent.getScanSize() : ps);
        String paperSize = (ps == null) ? null : PAPER_SIZE_MAP.get(ps);
        // Never returns null. A missing or unmapped size becomes A4 or LETTER, chosen by the JVM
        // default locale, and a warning is logged.
        if (paperSize == null) {
            paperSize = getDefaultSmallPaperSize(Locale.getDefault().toString());
            logger.warn("Unknown paper size {} - using {}", ps, paperSize);
        }
        return paperSize;
    }

    /**
     * Determines if the event's paper size is recognized.
     *
     * @return true if the paper size is recognized, false otherwise
     */
    boolean isPaperSizeKnown() {
        // Unlike getPaperSize, there is no scan-size fallback, so a scan event carrying only a
        // scan size reports false here. A null size also gives false, because no key is null.
        String ps = detectionEvent.getPaperSize();
        ps = normalizePaperSize(ps);
        return PAPER_SIZE_MAP.containsKey(ps);
    }

    /**
     * Checks if the event corresponds to a grayscale job.
     *
     * @return true if grayscale, false otherwise
     */
    boolean isGrayscale() {
        String colorMode = getColorMode();
        return "monochrome".equals(colorMode);
    }

    /**
     * Checks if the event is for the second side of a duplex page.
     *
     * @return true if second side, false otherwise
     */
    boolean isSide2() {
        String duplex = detectionEvent.getDuplexMode();
        return "face2".equals(duplex);
    }

    /**
     * Fetches the count value of the event.
     *
     * @return the count
     */
    int getCount() {
        return detectionEvent.getCount();
    }

    /**
     * Retrieves the user ID associated with the event.
     *
     * @return the user ID
     */
    String getUserId() {
        return detectionEvent.getUserId();
    }

    String getColorMode() {
        return detectionEvent.getColorMode();
    }

    String getLineType() {
        return detectionEvent.getLineType();
    }

    /**
     * Retrieves the scan size for the event.
     *
     * @return the scan size
     */
    String getScanSize() {
        return detectionEvent.getScanSize();
    }

    int getSendCount() {
        return detectionEvent.getSendCount();
    }

    int getSendTime() {
        return detectionEvent.getSendTime();
    }

    /**
     * Returns null for any code other than 0 to 3, so callers must handle null.
     */
    JobType getJobType() {
        int eventType = getEventType();
        switch (eventType) {
            case 0:
                return JobType.COPY;
            case 2:
                return JobType.PRINT;
            case 1:
                return JobType.SCAN;
            case 3:
                return JobType.FAX;
            default: {
                logger.warn("Unknown event type {}", eventType);
                return null;
            }
        }
    }

    public int getEventType() {
        return detectionEvent.getCountType();
    }

    /**
     * Normalizes paper size strings handling landscape variants and case sensitivity
     */
    private static String normalizePaperSize(String paperSize) {
        // Null passes through so callers can tell a missing size from an unknown one.
        if (paperSize == null) return null;

        // Convert to lowercase for case-insensitive matching
        String normalized = paperSize.toLowerCase(Locale.ENGLISH);

        // Handle landscape variants
        if (normalized.endsWith(LANDSCAPE_SUFFIX)) {
            // For example, "ISO_A4_Landscape" becomes "iso_a4_landscape" and then "iso_a4".
            return normalized.substring(0, normalized.lastIndexOf(LANDSCAPE_SUFFIX));
        }
        return normalized;
    }

    /**
     * Determines the default small paper size based on locale
     */
    protected String getDefaultSmallPaperSize(String localeString) {
        // Protected so the locale decision can be overridden. The localeString format is whatever
        // Locales.isUsingIsoPaperSizes accepts.
        return (isLocaleUsingISOPaperSizes(localeString)) ? PAPERSIZE_A4 : PAPERSIZE_LETTER;
    }

    public static boolean isLocaleUsingISOPaperSizes(String localeString){
        return Locales.isUsingIsoPaperSizes(localeString);
    }
}
