// Stand-in for the panel that hosts the app: the app's own Application, with the device's side
// (standin.device.DeviceStandIn) registered before the app starts, as it is on a real device.
package standin;

import com.brarorex.embedded.mf.ricoh.startup.MFApplication;

import standin.device.DeviceStandIn;

public class StandInApplication extends MFApplication {
    @Override
    public void onCreate() {
        DeviceStandIn.register(this);
        super.onCreate();
    }
}
