// Stand-in for the panel that hosts the app: the app's own Application, with the device's side
// (standin.device.DeviceStandIn) registered before the app starts, and binds to the app's AAA
// service delivered in process as the system would (Robolectric binds no service by itself).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.brarorex.embedded.mf.ricoh.startup.MFApplication;
import com.velralio.auth.provider.AAAService;

import org.robolectric.Robolectric;

import standin.device.DeviceStandIn;

public class StandInApplication extends MFApplication {
    @Override
    public void onCreate() {
        DeviceStandIn.register(this);
        AAAService service = Robolectric.buildService(AAAService.class).create().get();
        for (String action : new String[]{"providerAPI", "clientAPI"}) {
            Intent intent = new Intent(action).setClassName(getPackageName(), AAAService.class.getName());
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(this, AAAService.class), service.onBind(intent));
        }
        super.onCreate();
    }
}
