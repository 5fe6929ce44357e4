/*
 * Sets the rate view to a given text; since it touches a view, it must run on the UI thread.
 */
package status;

import com.obroza.xm.MainActivity;

public class RateViewUpdate implements Runnable {
    public MainActivity activity;
    public String text;

    public RateViewUpdate(MainActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    public void run() {
        activity.rateView.setText(text);
    }
}
