/*
 * Sets the device status view to a given text; since it touches a view, it must run on the UI
 * thread.
 */
package status;

import com.obroza.xm.MainActivity;

public class DeviceStatusUpdate implements Runnable {
    public MainActivity activity;
    public String text;

    public DeviceStatusUpdate(MainActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    public void run() {
        activity.deviceStatusView.setText(text);
    }
}
