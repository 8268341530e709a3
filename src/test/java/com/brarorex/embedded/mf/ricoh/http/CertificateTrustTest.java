/*
 * Runs the back end on HTTPS with a self-signed certificate and configures the app for it through
 * the device. It then follows what the app does with a certificate it does not yet trust. An
 * untrusted certificate leads to PINNING_PAGE, and only an admin verified against the device may
 * accept a pin. Accepting restarts the app, and the next page shows whether the pin matched. A
 * fingerprint supplied by the device is trusted at once when it matches the certificate.
 */
package com.brarorex.embedded.mf.ricoh.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarorex.embedded.mf.ricoh.AppInterface;
import com.brarorex.embedded.mf.ricoh.config.ServerConfigInterface;
import com.brarorex.embedded.mf.ricoh.config.ServerConfigurationKey;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.CertificatePinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Panel;
import standin.StandInApplication;
import standin.device.DeviceWebApi;
import standin.server.BackEndStandIn;

/**
 * Certificate trust over HTTPS (A15): the back-end stand-in answers with a self-signed key made
 * at run time, the device configures the app for HTTPS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class CertificateTrustTest {
    /**
     * The page the app reports when the server's certificate is untrusted.
     */
    private static final String PINNING_PAGE = "error: The server certificate is untrusted";
    /**
     * Captures the text inside the element with id spkipin, up to the next '<'.
     */
    private static final Pattern SPKI_PIN = Pattern.compile("id=\"spkipin\">([^<]*)<");

    private BackEndStandIn backEnd;
    private int httpsPort;
    private String login;

    @Before
    public void startBackEndOnHttps() throws Exception {
        Panel.runUntil(page -> page.startsWith("error:") || page.endsWith("/login"));
        backEnd = Panel.startBackEnd();
        // HTTPS is served on its own port, which the login address and configure calls use.
        httpsPort = backEnd.startHttps();
        login = "https://127.0.0.1:" + httpsPort + "/device-web/ricoh/" + Panel.DEVICE_ID + "/login";
    }

    @After
    public void cleanUp() throws Exception {
        backEnd.stop();
        Panel.cleanUp();
    }

    private static String nextPage() {
        // Waits for the next error page or login page and returns it.
        return Panel.runUntil(page -> page.startsWith("error:") || page.endsWith("/login"));
    }

    /** The admin's verification on the admin page, checked against the device. */
    private static void adminVerified() throws Exception {
        AppInterface app = Panel.bridge("AppInterface");
        // The device web API runs only around verifyAdminLogin, so the admin's credentials are
        // checked against the device; afterwards the page moves on to fingerprint_verify.html.
        DeviceWebApi.start();
        try {
            assertTrue(Panel.fromPage(() -> app.verifyAdminLogin("admin", "")));
        } finally {
            DeviceWebApi.stop();
        }
        Panel.runUntil(page -> page.endsWith("fingerprint_verify.html"));
    }

    @Test
    public void theAdminAcceptsTheUntrustedCertificateAndTheRestartedAppReachesTheLoginPage() throws Exception {
        // An empty fingerprint gives the app nothing accepted in advance, so it stops at the
        // pinning page.
        Panel.configure(RuntimeEnvironment.getApplication(), "127.0.0.1", httpsPort, false, "");
        assertEquals(PINNING_PAGE, nextPage());

        // the pinning page's button, then the admin's verification
        AppInterface app = Panel.bridge("AppInterface");
        Panel.fromPage(() -> {
            app.showAdminVerifyPage();
            return null;
        });
        Panel.runUntil(page -> page.endsWith("admin_login.html?type=verify"));
        adminVerified();

        // fingerprint_verify.html: shows the certificate, accepts the pin it holds
        ServerConfigInterface config = Panel.bridge("config");
        String html = Panel.fromPage(config::getCurrentCertificateHtml);
        // The HTML doubles as the failure message, so a mismatch shows the whole page.
        assertTrue(html, html.contains("connecting to 127.0.0.1:" + httpsPort));
        Matcher pin = SPKI_PIN.matcher(html);
        assertTrue(pin.find());
        // The page must show okhttp's pin for the back end's certificate: "sha256/" plus the
        // base64 SHA-256 of its public key info.
        assertEquals(CertificatePinner.pin(backEnd.getCertificate()), pin.group(1));
        assertTrue(Panel.fromPage(() -> config.acceptCertificate(pin.group(1))));

        // Accepting the shown pin restarts the app, which now reaches the login page over HTTPS.
        assertEquals(login, nextPage());
    }

    @Test
    public void acceptanceWithoutAdminVerificationOrOfAWrongPinIsRefused() throws Exception {
        Panel.configure(RuntimeEnvironment.getApplication(), "127.0.0.1", httpsPort, false, "");
        assertEquals(PINNING_PAGE, nextPage());
        ServerConfigInterface config = Panel.bridge("config");
        String rightPin = CertificatePinner.pin(backEnd.getCertificate());

        // Without admin verification, even the right pin is refused, and the app shows an error
        // page.
        assertFalse(Panel.fromPage(() -> config.acceptCertificate(rightPin)));
        assertEquals("error: Something went wrong", nextPage());

        adminVerified();
        // After verification, a pin that does not match is still taken, but the restart that
        // follows ends at the pinning page again.
        assertTrue(Panel.fromPage(() -> config.acceptCertificate("sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")));
        Panel.runUntil(page -> page.endsWith("boot.html"));
        assertEquals(PINNING_PAGE, nextPage());
    }

    @Test
    public void theDevicesFingerprintIsTrustedWhenItMatchesAndAsksForPinningWhenNot() throws Exception {
        // A fingerprint from the device that does not match the certificate still leads to the
        // pinning page.
        Panel.configure(RuntimeEnvironment.getApplication(), "127.0.0.1", httpsPort, false,
                "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
        assertEquals(PINNING_PAGE, nextPage());

        String pin = CertificatePinner.pin(backEnd.getCertificate());
        // With the matching pin from the device, the app reaches login directly and stores that
        // pin as ACCEPTED_FINGER_PRINT.
        Panel.configure(RuntimeEnvironment.getApplication(), "127.0.0.1", httpsPort, false, pin);
        assertEquals(login, nextPage());
        assertEquals(pin, MFApplication.getController().getServerConfig()
                .getConfigurationStringValue(ServerConfigurationKey.ACCEPTED_FINGER_PRINT));
    }
}
