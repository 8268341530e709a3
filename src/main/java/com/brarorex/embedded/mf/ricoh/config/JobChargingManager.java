/*
 * Keeps the current job charging configuration in a static field and, on each update, rebuilds
 * PriceCache from the same object in the same call. Readers get whatever was set last, or null
 * before the first update.
 */
package com.brarorex.embedded.mf.ricoh.config;

import com.brarorex.embedded.mf.ricoh.tracking.PriceCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobChargingManager {

    private static final Logger logger = LoggerFactory.getLogger(JobChargingManager.class);
    private static JobChargingConfig currentJobChargingConfig;

    public static void setJobChargingConfig(JobChargingConfig jobChargingConfig) {
        JobChargingManager.currentJobChargingConfig = jobChargingConfig;

        // The cache receives exactly what was passed in, null included.
        PriceCache.initialize(jobChargingConfig);

        if (logger.isDebugEnabled()) {
            logger.debug("Job charging configuration updated: {}", jobChargingConfig);
        }
    }

    public static JobChargingConfig getJobChargingConfig() {
        return JobChargingManager.currentJobChargingConfig;
    }
}
