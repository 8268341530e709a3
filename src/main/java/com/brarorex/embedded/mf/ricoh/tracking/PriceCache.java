/*
 * Keeps per-sheet copy prices for every paper size, colour mode and duplex mode in one flat array,
 * plus the lowest copy, scan and fax costs used as stop thresholds. initialize rebuilds all of it
 * from a JobChargingConfig: it gives paper size names small integer ids, fills a new array,
 * derives the thresholds, adds a fallback row from the reference line and then swaps the array in.
 * Lookups turn a size name into its id and read the slot that getCacheKey computes; unknown or
 * empty names read the fallback row. Every public method locks on the class.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import com.brarorex.embedded.mf.ricoh.config.JobChargingConfig;
import com.brarorex.util.BalanceUtils;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PriceCache {
    private static final Logger logger = LoggerFactory.getLogger(PriceCache.class);

    private static final int MAX_PAPER_SIZES = 128;
    /**
     * 128 sizes times four colour and duplex combinations gives 512 slots.
     */
    private static final int CACHE_SIZE = MAX_PAPER_SIZES << 2;

    private static volatile double[] priceCache = new double[CACHE_SIZE];
    /**
     * Maps each registered spelling, plus its lower- and upper-case forms, to one id.
     */
    private static final Map<String, Integer> paperSizeIds = new ConcurrentHashMap<>();

    /**
     * Ids run from 0 to MAX_PAPER_SIZES - 1, so they fit in the seven low bits of a cache key.
     */
    private static int nextPaperSizeId = 0;
    /**
     * Stays -1 unless the config names a reference size; that name is registered before any price
     * line, so it gets id 0.
     */
    private static int referenceSizeId = -1;

    /**
     * Zero means that no positive price was configured, and the stop check for that function is
     * then skipped.
     */
    private static BigDecimal lowestFaxCost = BigDecimal.ZERO;
    private static BigDecimal lowestScanCost = BigDecimal.ZERO;
    private static BigDecimal lowestReferenceBwCost = BigDecimal.ZERO;
    private static BigDecimal lowestReferenceColorCost = BigDecimal.ZERO;

    private static int copyStopPageOffset = 0;

    /**
     * Resets all state first, so a null config leaves every price and threshold at zero and every
     * lookup returns 0.0.
     */
    public static synchronized void initialize(JobChargingConfig config) {
        logger.info("Initializing PriceCache with new configuration.");

        paperSizeIds.clear();
        nextPaperSizeId = 0;
        referenceSizeId = -1;

        lowestFaxCost = BigDecimal.ZERO;
        lowestScanCost = BigDecimal.ZERO;
        lowestReferenceBwCost = BigDecimal.ZERO;
        lowestReferenceColorCost = BigDecimal.ZERO;
        copyStopPageOffset = 0;

        double[] newCache = new double[CACHE_SIZE];

        if (config == null) {
            priceCache = newCache;
            logger.warn("Config is null. PriceCache initialized with zero prices.");
            return;
        }

        copyStopPageOffset = config.getCopyStopPageOffset();

        String refSizeName = config.getReferenceSize();
        if (StringUtils.isNotEmpty(refSizeName)) {
            referenceSizeId = getOrCreatePaperSizeId(refSizeName);
        }

        JobChargingConfig.CopyPriceLine refLine = null;

        if (config.getCopyPriceLines() != null) {
            for (JobChargingConfig.CopyPriceLine line : config.getCopyPriceLines()) {
                String sizeName = line.getPaperSizeName();
                if (StringUtils.isEmpty(sizeName)) continue;

                // Cache the reference line explicitly for dynamic threshold extraction
                if (refLine == null && StringUtils.isNotEmpty(refSizeName) && sizeName.equalsIgnoreCase(refSizeName)) {
                    refLine = line;
                }

                int sizeId = getOrCreatePaperSizeId(sizeName);

                // Fills all four slots for the size; a later line whose name differs only in case
                // shares the id and overwrites them.
                for (int g = 0; g <= 1; g++) {
                    for (int d = 0; d <= 1; d++) {
                        boolean gray = (g == 1);
                        boolean duplex = (d == 1);
                        int key = getCacheKey(sizeId, gray, duplex);
                        newCache[key] = computePrice(line, gray, duplex);
                    }
                }
            }
        }

        // Fall back to the first price line when the reference size has no line of its own
        if (refLine == null && config.getCopyPriceLines() != null && !config.getCopyPriceLines().isEmpty()) {
            refLine = config.getCopyPriceLines().get(0);
            logger.warn("Reference price line for '{}' was not found. Falling back to the first available price line '{}'.",
                    refSizeName, refLine.getPaperSizeName());
        }

        if (refLine != null) {
            // BW Lowest Cost Engine
            double bwSimplex = refLine.getGrayscaleSimplex();
            double bwDuplex = refLine.getGrayscaleDuplex();

            // Takes the smaller positive price, and Double.MAX_VALUE left in place becomes a zero
            // threshold. Example: simplex 0.10 and duplex 0.08 give 0.08; simplex 0.10 and duplex
            // 0 give 0.10.
            double lowestBw = Double.MAX_VALUE;
            if (bwSimplex > 0) lowestBw = Math.min(lowestBw, bwSimplex);
            if (bwDuplex > 0) lowestBw = Math.min(lowestBw, bwDuplex);

            lowestReferenceBwCost = (lowestBw == Double.MAX_VALUE) ? BigDecimal.ZERO : BalanceUtils.toBigDecimal(lowestBw);

            // Color Lowest Cost Engine
            double colorSimplex = refLine.getColorSimplex();
            double colorDuplex = refLine.getColorDuplex();

            double lowestColor = Double.MAX_VALUE;
            if (colorSimplex > 0) lowestColor = Math.min(lowestColor, colorSimplex);
            if (colorDuplex > 0) lowestColor = Math.min(lowestColor, colorDuplex);

            lowestReferenceColorCost = (lowestColor == Double.MAX_VALUE) ? BigDecimal.ZERO : BalanceUtils.toBigDecimal(lowestColor);
        }

        // Scan Lowest Cost Engine
        if (config.getScanModel() != null) {
            double cpp = config.getScanModel().getCostPerPage();
            double volCpp = config.getScanModel().getVolumeCostPerPage();

            // Same rule with the per-page and volume per-page costs; no scan model leaves the
            // threshold at zero.
            double lowestScan = Double.MAX_VALUE;
            if (cpp > 0) lowestScan = Math.min(lowestScan, cpp);
            if (volCpp > 0) lowestScan = Math.min(lowestScan, volCpp);

            lowestScanCost = (lowestScan == Double.MAX_VALUE) ? BigDecimal.ZERO : BalanceUtils.toBigDecimal(lowestScan);
        }

        // Fax Lowest Cost Engine
        if (config.getFaxModel() != null) {
            double cpp = config.getFaxModel().getCostPerPage();
            double volCpp = config.getFaxModel().getVolumeCostPerPage();

            double lowestFax = Double.MAX_VALUE;
            if (cpp > 0) lowestFax = Math.min(lowestFax, cpp);
            if (volCpp > 0) lowestFax = Math.min(lowestFax, volCpp);

            lowestFaxCost = (lowestFax == Double.MAX_VALUE) ? BigDecimal.ZERO : BalanceUtils.toBigDecimal(lowestFax);
        }

        // Cater for missing paper/PaperSize
        int fallbackId = getOrCreatePaperSizeId("__unknown_fallback__");
        // Each colour's two fallback slots get the same reference price, chosen by
        // isReferenceDuplex, and not the derived duplex value from computePrice. Example: with
        // isReferenceDuplex false and a grayscale simplex price of 0.10, both grayscale slots hold
        // 0.10. With no reference line, the fallback size is still registered but its row stays
        // zero.
        if (refLine != null) {
            for (int g = 0; g <= 1; g++) {
                for (int d = 0; d <= 1; d++) {
                    boolean gray = (g == 1);
                    boolean duplex = (d == 1);
                    int key = getCacheKey(fallbackId, gray, duplex);

                    if (config.isReferenceDuplex()) {
                        newCache[key] = gray ? refLine.getGrayscaleDuplex() : refLine.getColorDuplex();
                    } else {
                        newCache[key] = gray ? refLine.getGrayscaleSimplex() : refLine.getColorSimplex();
                    }
                }
            }
        } else {
            logger.warn("Reference price line for '{}' was not found in config.", refSizeName);
        }

        // Readers, synchronized like this method, wait for the whole new configuration.
        priceCache = newCache;

        logPriceCache();
        logger.info("PriceCache initialization complete. Mapped {} unique paper sizes.", paperSizeIds.size());
    }

    /**
     * Walks every map entry, so a size appears once for each distinct spelling held for it.
     */
    private static void logPriceCache() {
        StringBuilder sb = new StringBuilder("\n=== Active PriceCache Lookup Table ===\n");
        for (Map.Entry<String, Integer> entry : paperSizeIds.entrySet()) {
            String sizeName = entry.getKey();
            int sizeId = entry.getValue();

            sb.append(String.format(Locale.US, "Size: %-12s | ", sizeName));
            for (int g = 0; g <= 1; g++) {
                for (int d = 0; d <= 1; d++) {
                    boolean gray = (g == 1);
                    boolean duplex = (d == 1);
                    int key = getCacheKey(sizeId, gray, duplex);
                    double price = priceCache[key];

                    String grayStr = gray ? "BW" : "Color";
                    String duplexStr = duplex ? "Dplx" : "Smplx";

                    sb.append(String.format(Locale.US, "[%s %s: %.2f] ", grayStr, duplexStr, price));
                }
            }
            sb.append("\n");
        }

        sb.append("--------------------------------------\n")
                .append(String.format(Locale.US, "Lowest Ref BW Copy Cost:    %.4f\n", lowestReferenceBwCost))
                .append(String.format(Locale.US, "Lowest Ref Color Copy Cost: %.4f\n", lowestReferenceColorCost))
                .append(String.format(Locale.US, "Lowest Scan Cost:           %.4f\n", lowestScanCost))
                .append(String.format(Locale.US, "Lowest Fax Cost:            %.4f\n", lowestFaxCost))
                .append(String.format(Locale.US, "Copy Stop Offset Pages Count:    %d\n", copyStopPageOffset))
                .append("======================================");

        logger.debug(sb.toString());
    }

    /**
     * The name must match one of the stored spellings exactly. A size registered as "Letter" is
     * found as "Letter", "letter" or "LETTER", while "LeTTer" reads the fallback row.
     */
    public static synchronized double getPrice(String currentPaperSize, boolean isGrayScale, boolean isDuplex) {
        if (StringUtils.isEmpty(currentPaperSize)) {
            return getFallbackPrice(isGrayScale, isDuplex);
        }

        Integer sizeId = paperSizeIds.get(currentPaperSize);

        if (sizeId == null) {
            return getFallbackPrice(isGrayScale, isDuplex);
        }

        int key = getCacheKey(sizeId, isGrayScale, isDuplex);
        return priceCache[key];
    }

    /**
     * For a named size this returns the configured duplex price. With simplex 0.10 and duplex 0.08
     * the duplex slot holds 0.06, and (0.06 + 0.10) / 2 = 0.08. For the fallback row both slots
     * are equal, so that value comes back unchanged.
     */
    public static synchronized double getRawDuplexPrice(String currentPaperSize, boolean isGrayScale) {
        return (getPrice(currentPaperSize, isGrayScale, true) + getPrice(currentPaperSize, isGrayScale, false)) / 2.0;
    }

    public static synchronized int getCopyStopPageOffset() {
        return copyStopPageOffset;
    }

    /**
     * The fallback name is absent before the first initialize and after one with a null config.
     */
    private static double getFallbackPrice(boolean isGrayScale, boolean isDuplex) {
        Integer fallbackSizeId = paperSizeIds.get("__unknown_fallback__");
        if (fallbackSizeId == null) {
            return 0.0; // Ultimate fallback if completely unconfigured
        }

        int key = getCacheKey(fallbackSizeId, isGrayScale, isDuplex);
        return priceCache[key];
    }

    /**
     * Names differing only in case share one id, because the exact, lower-case and upper-case
     * spellings are tried and then all three are stored. Once MAX_PAPER_SIZES ids are taken, a new
     * name gets the reference id, or 0 without one, and is not registered. A null name gives -1.
     */
    private static int getOrCreatePaperSizeId(String name) {
        if (name == null) return -1;

        Integer id = paperSizeIds.get(name);
        if (id == null) {
            id = paperSizeIds.get(name.toLowerCase(Locale.US));
            if (id == null) {
                id = paperSizeIds.get(name.toUpperCase(Locale.US));
            }
            if (id == null) {
                if (nextPaperSizeId >= MAX_PAPER_SIZES) {
                    logger.warn("Exceeded max paper sizes ({}) in PriceCache. Reusing reference size ID.", MAX_PAPER_SIZES);
                    return Math.max(referenceSizeId, 0);
                }
                id = nextPaperSizeId++;
            }
            paperSizeIds.put(name, id);
            paperSizeIds.put(name.toLowerCase(Locale.US), id);
            paperSizeIds.put(name.toUpperCase(Locale.US), id);
        }
        return id;
    }

    /**
     * The duplex slot holds twice the duplex price minus the simplex price, so the mean of the two
     * slots equals the configured duplex price; simplex 0.10 and duplex 0.08 give 0.06.
     */
    private static double computePrice(JobChargingConfig.CopyPriceLine entry, boolean grayScale, boolean duplex) {
        if (duplex) {
            return grayScale ? (entry.getGrayscaleDuplex() * 2.0) - entry.getGrayscaleSimplex() :
                    (entry.getColorDuplex() * 2.0) - entry.getColorSimplex();
        }
        return grayScale ? entry.getGrayscaleSimplex() : entry.getColorSimplex();
    }

    public static synchronized BigDecimal getLowestFaxCost() {
        return lowestFaxCost;
    }

    public static synchronized BigDecimal getLowestScanCost() {
        return lowestScanCost;
    }

    public static synchronized BigDecimal getLowestReferenceBwCost() {
        return lowestReferenceBwCost;
    }

    public static synchronized BigDecimal getLowestReferenceColorCost() {
        return lowestReferenceColorCost;
    }

    /**
     * Size id goes in bits 0 to 6, grayscale in bit 7 and duplex in bit 8, so keys stay under
     * CACHE_SIZE while ids are under 128. Example: id 5, grayscale and duplex give 5 | 0x80 |
     * 0x100 = 389.
     */
    private static int getCacheKey(int sizeId, boolean isGrayScale, boolean isDuplex) {
        return sizeId | (isGrayScale ? 0x80 : 0x00) | (isDuplex ? 0x100 : 0x00);
    }
}
