/*
 * Declares the calls a page's JavaScript can make into the app. The JavascriptInterface annotation
 * is what lets WebView expose each method once the object is registered with
 * addJavascriptInterface. Android runs these calls on a WebView background thread, not the UI
 * thread. Parameters and return values are limited to primitives and strings, so structured data
 * crosses as JSON strings.
 */
package com.brarorex.embedded.mf.ricoh;

import android.webkit.JavascriptInterface;

/*
 * Interface for methods exposed to the app's web javascript
 */
public interface AppInterface {

    @JavascriptInterface
    void retry();

    @JavascriptInterface
    void showAdminPage();

    @JavascriptInterface
    void showAdminVerifyPage();

    /**
     * attributes carries the user as JSON, alongside the session ID.
     */
    @JavascriptInterface
    void deviceLogin(String attributes, String sessionid);

    /**
     * Returns whether the login succeeded, so the page can act on the result directly.
     */
    @JavascriptInterface
    boolean adminLogin(String userName, String password);

    @JavascriptInterface
    boolean verifyAdminLogin(String userName, String password);

    @JavascriptInterface
    boolean deviceLogout();

    @JavascriptInterface
    boolean isDeviceLoggedIn();

    @JavascriptInterface
    void showRicohHomeScreen(String arg);

    @JavascriptInterface
    String deviceIp();

    @JavascriptInterface
    void displayAlertDialog(String appType, String state, String reason);

    @JavascriptInterface
    void hideAlertDialog(String appName);

    @JavascriptInterface
    void updateAlertDialog(String appType, String state, String reason);

    @JavascriptInterface
    void setAppState(int state_code, String status_msg, int display_status);

    @JavascriptInterface
    void setAaaEnabled(boolean enabled);

    @JavascriptInterface
    void setSharedAccount(String sharedAccountJson);

    @JavascriptInterface
    void dismissAlert();

    @JavascriptInterface
    void showPopUpMessage(String titleText, String message);

    @JavascriptInterface
    void setMessageTemplates(String messageTemplates);

    @JavascriptInterface
    void showPopup(String key);

    /**
     * The page count travels as a string, while getBalance returns a double.
     */
    @JavascriptInterface
    String getPages();

    @JavascriptInterface
    double getBalance();

    @JavascriptInterface
    boolean isJobQueueEmpty();

    @JavascriptInterface
    void updateCurrentAccount();

    @JavascriptInterface
    String getZeroStoppedAccountName();

    @JavascriptInterface
    void enableWebViewGoBack();

    @JavascriptInterface
    void setPopupDisabled(boolean disabled);

    @JavascriptInterface
    void startConnectivityCheck();

    @JavascriptInterface
    void updateUserBalance(String balanceJson, String accountName);

    @JavascriptInterface
    boolean isDeviceBusy();
}
