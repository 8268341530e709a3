// The start of the app on the panel, under Robolectric (README: "Start"): the back-end stand-in,
// the device stand-in, the app's own MFApplication, then the server configuration the device
// hands over; prints each page the WebView loads until the login page shows.
package standin;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.BackEndStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class StartOnPanel {

    @Test
    public void start() throws Exception {
        BackEndStandIn backEnd = Panel.startBackEnd();
        System.out.println("Back-end stand-in on http://127.0.0.1:" + backEnd.getPort());
        Panel.runUntil(page -> page.startsWith("error:") || page.endsWith("/login"), Duration.ofSeconds(120), Panel::print);
        System.out.println("Device sends the server parameters");
        Panel.configure(RuntimeEnvironment.getApplication(), "127.0.0.1", backEnd.getPort(), true, "");
        Panel.runUntil(page -> page.endsWith("/login"), Duration.ofSeconds(120), Panel::print);
        backEnd.stop();
    }

    @After
    public void cleanUp() throws Exception {
        Panel.cleanUp();
    }
}
