/*
 * Converts doubles to money amounts with four decimals, rounded half-up.
 */
package com.brarorex.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BalanceUtils {

    public static final int CURRENCY_SCALE = 4;
    public static final RoundingMode CURRENCY_ROUNDING = RoundingMode.HALF_UP;

    private BalanceUtils() {

    }

    /**
     * Uses the double's decimal string form, so 1.23456 becomes 1.2346.
     */
    public static BigDecimal toBigDecimal(double value) {
        return BigDecimal.valueOf(value).setScale(CURRENCY_SCALE, CURRENCY_ROUNDING);
    }

}
