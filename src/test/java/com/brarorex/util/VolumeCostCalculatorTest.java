/*
 * Builds ScanModel and FaxModel settings by hand and checks the BigDecimal totals
 * VolumeCostCalculator gives for them, including the zero cases for no pages, a negative page
 * count and a null model.
 */
package com.brarorex.util;

import static org.junit.Assert.assertEquals;

import com.brarorex.embedded.mf.ricoh.config.JobChargingConfig;

import java.math.BigDecimal;

import org.junit.Test;

/** Scan and fax costs: pages up to the volume limit at the page cost, the rest at the volume cost. */
public class VolumeCostCalculatorTest {

    @Test
    public void pagesPastTheVolumeLimitCostTheVolumePrice() {
        JobChargingConfig.ScanModel scan = new JobChargingConfig.ScanModel();
        scan.setCostPerPage(0.05);
        scan.setVolumeCostPerPage(0.02);
        scan.setVolumePageLimit(10);
        // Uses compareTo, not equals, because BigDecimal.equals also compares scale and would tell
        // 0.5 from 0.50. At exactly the limit, all 10 pages cost 0.05 each.
        assertEquals(0, new BigDecimal("0.50").compareTo(VolumeCostCalculator.calculateScanCost(10, scan)));
        // 12 pages with a limit of 10: 10 × 0.05 = 0.50, plus 2 pages past the limit × 0.02 =
        // 0.04, so 0.54.
        assertEquals(0, new BigDecimal("0.54").compareTo(VolumeCostCalculator.calculateScanCost(12, scan)));

        JobChargingConfig.FaxModel fax = new JobChargingConfig.FaxModel();
        fax.setCostPerPage(0.30);
        fax.setVolumeCostPerPage(0.10);
        fax.setVolumePageLimit(2);
        // 5 pages with a limit of 2: 2 × 0.30 = 0.60, plus 3 × 0.10 = 0.30, so 0.90.
        assertEquals(0, new BigDecimal("0.90").compareTo(VolumeCostCalculator.calculateFaxCost(5, fax)));
    }

    @Test
    public void noPagesOrNoPriceCostNothing() {
        JobChargingConfig.ScanModel scan = new JobChargingConfig.ScanModel();
        scan.setCostPerPage(0.05);
        // This assertEquals uses BigDecimal.equals, so the result must be a zero of scale 0, the
        // same as BigDecimal.ZERO; a result of 0.00 would fail.
        assertEquals(BigDecimal.ZERO, VolumeCostCalculator.calculateScanCost(0, scan));
        assertEquals(BigDecimal.ZERO, VolumeCostCalculator.calculateScanCost(-3, scan));
        assertEquals(BigDecimal.ZERO, VolumeCostCalculator.calculateFaxCost(4, null));
    }
}
