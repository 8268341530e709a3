/*
 * Prices scan and fax jobs per page with a volume tier: pages up to the limit cost the normal
 * rate, and pages beyond it cost the volume rate. Both methods share the same logic and differ
 * only in the model type they read. Rates pass through BalanceUtils, so results carry four
 * decimals.
 */
package com.brarorex.util;

import com.brarorex.embedded.mf.ricoh.config.JobChargingConfig;

import java.math.BigDecimal;

public class VolumeCostCalculator {

    private VolumeCostCalculator() {
    }

    public static BigDecimal calculateScanCost(int numPages, JobChargingConfig.ScanModel model) {
        BigDecimal totalCost = BigDecimal.ZERO;
        // Zero pages, a negative count or a missing model costs zero.
        if (numPages > 0 && model != null) {
            double costPerPage = model.getCostPerPage();
            double costPerPageAfterVolumeLimit = model.getVolumeCostPerPage();
            int volumePageLimit = model.getVolumePageLimit();

            // A negative limit disables the tier. Example: rate 0.10, volume rate 0.05, limit 100
            // and 150 pages give 10.0000 + 2.5000 = 12.5000; a limit of 0 bills every page at the
            // volume rate.
            if (volumePageLimit >= 0 && numPages > volumePageLimit) {
                totalCost = BalanceUtils.toBigDecimal(costPerPage).multiply(BigDecimal.valueOf(volumePageLimit))
                        .add(BalanceUtils.toBigDecimal(costPerPageAfterVolumeLimit)
                                .multiply(BigDecimal.valueOf(numPages - volumePageLimit)));

            } else {
                // Just a simple multiplication
                totalCost = BalanceUtils.toBigDecimal(costPerPage).multiply(BigDecimal.valueOf(numPages));
            }
        }
        return totalCost;
    }

    public static BigDecimal calculateFaxCost(int numPages, JobChargingConfig.FaxModel model) {
        BigDecimal totalCost = BigDecimal.ZERO;
        if (numPages > 0 && model != null) {
            double costPerPage = model.getCostPerPage();
            double costPerPageAfterVolumeLimit = model.getVolumeCostPerPage();
            int volumePageLimit = model.getVolumePageLimit();

            // Same tiering as the scan cost.
            if (volumePageLimit >= 0 && numPages > volumePageLimit) {
                totalCost = BalanceUtils.toBigDecimal(costPerPage).multiply(BigDecimal.valueOf(volumePageLimit))
                        .add(BalanceUtils.toBigDecimal(costPerPageAfterVolumeLimit)
                                .multiply(BigDecimal.valueOf(numPages - volumePageLimit)));

            } else {
                // Just a simple multiplication
                totalCost = BalanceUtils.toBigDecimal(costPerPage).multiply(BigDecimal.valueOf(numPages));
            }
        }
        return totalCost;
    }
}
