/*
 * Read-only pair of a double balance and a restriction flag; nothing shown assigns either field.
 */
package com.brarorex.embedded.mf.ricoh.authentication.Users;

public class UserBalance {

    private double userBalance;
    private boolean isRestricted;

    public double getUserBalance() {
        return userBalance;
    }

    public boolean isRestricted() {
        return isRestricted;
    }
}
