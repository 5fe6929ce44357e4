/*
 * Names the current power source from the sticky battery-changed intent, which registering a null
 * receiver returns without subscribing. The plugged extra maps to AC, USB or Wireless, and 0 or a
 * missing extra maps to Battery; no intent or any other value gives Unknown.
 */
package status;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class StatusProvider {
    public Context context;

    public StatusProvider(Context context) {
        this.context = context;
    }

    public String getPowerSource() {
        Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if(status == null) return "Unknown";
        switch (status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                return "AC";
            case BatteryManager.BATTERY_PLUGGED_USB:
                return "USB";
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                return "Wireless";
            case 0:
                return "Battery";
        }
        return "Unknown";
    }
}
