/*
 * Shows the miner's state as a label, reading the state at construction rather than at run; codes
 * 1 to 6 give a label, and any other code clears the view.
 */
package status;

import com.obroza.xm.MainActivity;
import com.obroza.xm.XMiner;

public class StateViewUpdate implements Runnable {
    public MainActivity activity;
    // the state when it was set, so that each change shows in turn
    public int state;

    public StateViewUpdate(MainActivity activity) {
        this.activity = activity;
        this.state = XMiner.getInstance().state;
    }

    public void run() {
        activity.stateView.setText(
            (state == 1) ? "Stopped" :
            (state == 2) ? "Connecting" :
            (state == 3) ? "Preparing..." :
            (state == 4) ? "Mining" :
            (state == 5) ? "Device Error" :
            (state == 6) ? "Unable to Connect" : "");
    }
}
