/*
 * Feeds JSON charge settings through Gson into PriceCache.initialize, then reads back per-page
 * prices and lowest costs. PriceCache is read through static calls, so each initialize replaces
 * the previous settings. Every test therefore sets its own before reading.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import static org.junit.Assert.assertEquals;

import com.brarorex.embedded.mf.ricoh.config.JobChargingConfig;
import com.google.gson.Gson;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * The price lookup the zero stop charges copies with: per paper size, colour and side, the
 * reference line for sizes without a price and the lowest costs that switch functions off.
 */
public class PriceCacheTest {
    /**
     * A4 prices every field. A3 has a grayscale duplex of 0, which the lookups treat as no price.
     */
    private static final String LINES = "\"copyPriceLines\":["
            + "{\"paperSizeName\":\"A4\",\"grayscaleSimplex\":0.10,\"grayscaleDuplex\":0.08,\"colorSimplex\":0.50,\"colorDuplex\":0.40},"
            + "{\"paperSizeName\":\"A3\",\"grayscaleSimplex\":0.20,\"grayscaleDuplex\":0,\"colorSimplex\":1.00,\"colorDuplex\":0.80}]";

    private static void charges(String json) {
        PriceCache.initialize(new Gson().fromJson(json, JobChargingConfig.class));
    }

    @Test
    public void aDuplexSheetCostsTwiceTheDuplexPrice() {
        charges("{" + LINES + ",\"referenceSize\":\"A4\"}");
        assertEquals(0.10, PriceCache.getPrice("A4", true, false), 1e-9);
        // A second side costs twice the duplex price less the first side: 2 × 0.08 − 0.10 = 0.06.
        // The whole sheet then costs 0.16.
        assertEquals(0.06, PriceCache.getPrice("A4", true, true), 1e-9);   // the second side
        // Colour, with a lower-case size: 0.50 + (2 × 0.40 − 0.50) = 0.80.
        assertEquals(0.80, PriceCache.getPrice("a4", false, false) + PriceCache.getPrice("a4", false, true), 1e-9);
        // The duplex price as listed, without the first-side adjustment.
        assertEquals(0.08, PriceCache.getRawDuplexPrice("A4", true), 1e-9);
        // Colour second side of A3: 2 × 0.80 − 1.00 = 0.60.
        assertEquals(0.60, PriceCache.getPrice("A3", false, true), 1e-9);
    }

    @Test
    public void sizesWithoutAPriceUseTheReferenceLine() {
        charges("{" + LINES + ",\"referenceSize\":\"A3\"}");
        // LEGAL has no line of its own, so A3's prices apply. Its grayscale duplex of 0 gives the
        // second side the simplex 0.20, not 2 × 0 − 0.20.
        assertEquals(0.20, PriceCache.getPrice("LEGAL", true, true), 1e-9);
        assertEquals(1.00, PriceCache.getPrice("", false, false), 1e-9);

        charges("{" + LINES + ",\"referenceSize\":\"A3\",\"referenceDuplex\":true}");
        // With referenceDuplex, the reference line is read at its duplex rate even for a first
        // side: A3 colour 0.80.
        assertEquals(0.80, PriceCache.getPrice(null, false, false), 1e-9);

        // A reference size with no line of its own: the first line.
        charges("{" + LINES + ",\"referenceSize\":\"B5\"}");
        assertEquals(0.10, PriceCache.getPrice("LEGAL", true, false), 1e-9);
        // The lowest grayscale cost of the first line, A4, is min(0.10, 0.08). BigDecimal.equals
        // also compares scale, so the four decimal places must match too.
        assertEquals(new BigDecimal("0.0800"), PriceCache.getLowestReferenceBwCost());
    }

    @Test
    public void theLowestCostsLeaveOutFreeAndMissingPrices() {
        charges("{" + LINES + ",\"referenceSize\":\"A3\",\"scanModel\":{\"costPerPage\":0.05,\"volumeCostPerPage\":0},"
                + "\"faxModel\":{\"costPerPage\":0.30,\"volumeCostPerPage\":0.25,\"volumePageLimit\":5}}");
        assertEquals(new BigDecimal("0.2000"), PriceCache.getLowestReferenceBwCost());   // duplex 0 is no price
        assertEquals(new BigDecimal("0.8000"), PriceCache.getLowestReferenceColorCost());
        // Scan's volume cost of 0 is skipped, leaving 0.05; fax takes the lower of 0.30 and 0.25.
        assertEquals(new BigDecimal("0.0500"), PriceCache.getLowestScanCost());
        assertEquals(new BigDecimal("0.2500"), PriceCache.getLowestFaxCost());

        // No price list: everything is free and nothing is ever stopped.
        PriceCache.initialize(null);
        assertEquals(0.0, PriceCache.getPrice("A4", true, false), 0);
        // The zero that comes back with no price list is BigDecimal.ZERO, at scale 0.
        assertEquals(BigDecimal.ZERO, PriceCache.getLowestReferenceBwCost());
        assertEquals(BigDecimal.ZERO, PriceCache.getLowestScanCost());
    }
}
