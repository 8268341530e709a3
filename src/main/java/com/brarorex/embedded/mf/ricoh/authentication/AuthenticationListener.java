/*
 * Callbacks for device login and logout progress, results and failures, plus a setter for the
 * app-level user; Auth implements it.
 */
package com.brarorex.embedded.mf.ricoh.authentication;

import com.brarorex.embedded.mf.ricoh.authentication.Users.MFUser;

public interface AuthenticationListener {
    public void onLoggedIn(String userName, String userId, boolean isAdmin);
    public void onLoggedOut();
    public void onLoginOperating();
    public void onLogoutOperating();
    public void onLoginFailed();
    public void onLogoutFailed(String reason);
    public void setMfUser(MFUser mfUser);
}
