// Stand-in for the panel that hosts the app: the app's own Application, with the device's side
// (standin.device.DeviceStandIn) registered before the app starts, the device's own home screen
// installed, and binds to the app's AAA service delivered in process as the system would
// (Robolectric binds no service by itself).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.brarorex.embedded.mf.ricoh.server.ServerApi;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;
import com.velralio.auth.provider.AAAService;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import standin.device.DeviceStandIn;

public class StandInApplication extends MFApplication {
    /** The device's own home screen, which RicohHome.show brings up. */
    public static final ComponentName DEVICE_HOME = new ComponentName("standin.device.home", "standin.device.home.Home");

    @Override
    public void onCreate() {
        DeviceStandIn.register(this);
        AAAService service = Robolectric.buildService(AAAService.class).create().get();
        for (String action : new String[]{"providerAPI", "clientAPI"}) {
            Intent intent = new Intent(action).setClassName(getPackageName(), AAAService.class.getName());
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(this, AAAService.class), service.onBind(intent));
        }
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(getPackageManager()).addActivityIfNotPresent(DEVICE_HOME);
        shadowOf(getPackageManager()).addIntentFilterForActivity(DEVICE_HOME, home);
        // A new process has no server session yet; Robolectric keeps the one of the last test's app.
        ReflectionHelpers.setField(ServerApi.getInstance(), "sessionId", null);
        super.onCreate();
    }
}
