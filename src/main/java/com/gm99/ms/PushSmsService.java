/*
 * Schedules local notifications with AlarmManager and posts them when the alarm fires. The game
 * schedules through the static Instance. Each alarm is a PendingIntent that starts this same
 * service with id, title and content extras, and onStartCommand turns those extras into a
 * notification. The id links the parts: it is the alarm's request code, the notification's id and
 * the request code of the tap intent that opens MainActivity.
 */
package com.gm99.ms;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Calendar;

/**
 * Local notifications: alarms that come back to this service, which then posts the notification.
 */
public class PushSmsService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not running
     * and callers must check before scheduling.
     */
    public static PushSmsService Instance;

    private static final String EXTRA_ID = "id";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_CONTENT = "content";

    @Override
    public void onCreate() {
        super.onCreate();
        Instance = this;
    }

    @Override
    public void onDestroy() {
        Instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart delivers a null intent, and a plain start carries no id; both
        // keep the service running and post nothing.
        if (intent != null && intent.hasExtra(EXTRA_ID)) {
            int id = intent.getIntExtra(EXTRA_ID, 0);
            // Using the id as the request code gives each notification its own tap intent instead
            // of one shared by all.
            PendingIntent openGame = PendingIntent.getActivity(this, id,
                    new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                    .setContentText(intent.getStringExtra(EXTRA_CONTENT))
                    .setContentIntent(openGame)
                    .setAutoCancel(true)
                    .build();
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
        }
        return START_STICKY;
    }

    public void NotificationMessageBySeconds(int id, String title, String content, int seconds) {
        // The long literal keeps the product from overflowing int: 3,000,000 seconds is
        // 3,000,000,000 ms, which is beyond int's range. A later alarm with the same id replaces
        // this one, because both use the same PendingIntent.
        alarmManager().set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L,
                alarm(id, title, content));
    }

    public void NotificationMessageByHour(int id, String title, String content, int hour, int minutes) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minutes);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // A time equal to now also counts as past. At 18:30, hour 9 and minute 0 become 9:00
        // tomorrow, while hour 20 stays today at 20:00.
        if (time.getTimeInMillis() <= System.currentTimeMillis()) {
            time.add(Calendar.DAY_OF_MONTH, 1);
        }
        alarmManager().setRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                alarm(id, title, content));
    }

    public void StopAlarmById(int id) {
        // Cancel matches the PendingIntent by id and target and ignores extras, so null title and
        // content still find the alarm.
        alarmManager().cancel(alarm(id, null, null));
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    /** The alarm of notification id, delivered back to this service; alarms differ by their request code, the id. */
    private PendingIntent alarm(int id, String title, String content) {
        Intent intent = new Intent(this, PushSmsService.class)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_CONTENT, content);
        return PendingIntent.getService(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
