// Stand-in for w.f_2, the notification builder that XService builds its notification with:
// hands on to androidx.core's NotificationCompat.Builder.
package w;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

public class f_2 {
    // the text
    public CharSequence f;
    // sent when the notification is tapped
    public PendingIntent g;
    // its icon is the small icon
    public Notification l = new Notification();
    // alert only once
    public boolean m;

    private final NotificationCompat.Builder builder;

    public f_2(Context context, String channelId) {
        builder = new NotificationCompat.Builder(context, channelId);
    }

    public f_2 b(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    public Notification a() {
        return builder.setContentText(f).setContentIntent(g).setSmallIcon(l.icon).setOnlyAlertOnce(m).build();
    }
}
