/*
 * Checks timed notifications: MainActivity schedules wall-clock alarms, GameHost.advance fires the
 * ones that fall due and hands their intents to PushSmsService, which posts the notification under
 * the id the game gave. The hour-based case reads the scheduled alarm directly instead of waiting
 * for it.
 */
package com.gm99.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PushSmsServiceTest {

    /**
     * The notification posted under that id, or null when there is none.
     */
    private static Notification posted(int id) {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void aNotificationBySecondsIsPostedWhenItsTimeIsUp() throws Exception {
        MainActivity activity = GameHost.launch().get();
        activity.NotificationMessageBySeconds(7, "Energy", "Full", 60);
        // One second short of the 60-second delay posts nothing; two more seconds, 61 in all, pass
        // the due time.
        GameHost.advance(59);
        assertNull(posted(7));
        GameHost.advance(2);
        assertEquals("Energy", posted(7).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full", posted(7).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aStoppedAlarmPostsNothing() throws Exception {
        MainActivity activity = GameHost.launch().get();
        activity.NotificationMessageBySeconds(7, "Energy", "Full", 60);
        // Stopping by the same id 7 cancels the alarm before it can fire.
        activity.StopAlarmById(7);
        GameHost.advance(61);
        assertNull(posted(7));
    }

    /**
     * A time whole minutes from now with seconds and milliseconds zeroed, because
     * NotificationMessageByHour takes only an hour and a minute.
     */
    private static Calendar minute(int fromNow) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, fromNow);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    private static ShadowAlarmManager.ScheduledAlarm alarmAt(Calendar time) throws Exception {
        // Launches again on every call and reads back the next scheduled alarm.
        MainActivity activity = GameHost.launch().get();
        activity.NotificationMessageByHour(8, "Daily", "Gift", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    @Test
    public void aNotificationByHourFallsOnTheNextSuchTimeAndRepeatsDaily() throws Exception {
        // A minute already gone today rolls on to tomorrow: at 10:30:20 this gives 10:29:00,
        // expected at 10:29:00 the next day.
        Calendar past = minute(-1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarmAt(past);
        past.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(past.getTimeInMillis(), alarm.getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // Two minutes ahead is still to come today, so the trigger is exactly that time.
        Calendar ahead = minute(2);
        assertEquals(ahead.getTimeInMillis(), alarmAt(ahead).getTriggerAtMs());
    }
}
