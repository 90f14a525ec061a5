/*
 * Checks the notification API end to end under Robolectric: a static call schedules an alarm, the
 * test delivers the alarm's intent to a new UnityNotification receiver, and then it inspects the
 * shadow notification and alarm managers. The first test covers a one-shot notification, removing
 * it, and reading and clearing the launch extra. The second test covers a repeating notification
 * that is armed again, and its cancellation.
 */
package com.zenbevio.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityMainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UnityNotificationTest {

    private UnityMainActivity activity;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // The launch intent carries "notification_source" = "daily", which GetIntent is later
        // expected to return.
        activity = Robolectric.buildActivity(UnityMainActivity.class,
                new Intent().putExtra("notification_source", "daily")).setup().get();
        // The static calls below take no context, so the Unity player's current activity is
        // pointed at the launched activity first.
        UnityPlayer.currentActivity = activity;
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Does the system's part: the alarm's broadcast reaches the receiver the manifest declares. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Robolectric only records the alarm's PendingIntent and never fires it, so its saved
        // intent is handed to the receiver by hand.
        new UnityNotification().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
    }

    @Test
    public void scheduledNotificationIsPostedWhenTheAlarmFires() {
        UnityNotification.SetNotification(7, 1, 9, 30, 0, "Chest ready", "Open your chest", "ticker", "daily");

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Built after scheduling: with arguments 1, 9, 30 the alarm must fall tomorrow at
        // 09:30:00.000 local time.
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_YEAR, 1);
        expected.set(Calendar.HOUR_OF_DAY, 9);
        expected.set(Calendar.MINUTE, 30);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        assertEquals(expected.getTimeInMillis(), alarm.triggerAtTime);

        fire(alarm);

        Notification posted = shadowOf(notifications).getNotification(7);
        assertEquals("Chest ready", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open your chest", posted.extras.getString(Notification.EXTRA_TEXT));
        // getNextScheduledAlarm took the alarm off the shadow's list, so an empty list means the
        // receiver armed nothing new for a repeat of 0.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        UnityNotification.CleanNotification(7);
        assertNull(shadowOf(notifications).getNotification(7));
        assertEquals("daily", UnityNotification.GetIntent("notification_source"));
        UnityNotification.ClearIntent();
        assertNull(UnityNotification.GetIntent("notification_source"));
    }

    @Test
    public void aRepeatingNotificationIsScheduledAgainWhenItFires() {
        // Twelve hours from now, e.g. 14 gives 2, so the first trigger lies far outside the
        // one-hour window checked after firing.
        int farHour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24;
        UnityNotification.SetNotification(8, 0, farHour, 0, 3600, "Energy full", "Play again", "", "energy");
        fire(alarms.getNextScheduledAlarm());

        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        long now = System.currentTimeMillis();
        // The re-armed alarm must land within the 3600 s repeat of now, and it keeps the repeat
        // and title extras.
        assertTrue(next.triggerAtTime > now && next.triggerAtTime <= now + 3600 * 1000);
        Intent again = shadowOf(next.operation).getSavedIntent();
        assertEquals(3600, again.getIntExtra("repeat_time", 0));
        assertEquals("Energy full", again.getStringExtra("title"));

        // The re-armed alarm was already taken off the shadow's list, so this checks that
        // CancelNotification removes the alarm just scheduled for id 8.
        UnityNotification.SetNotification(8, 0, 9, 0, 3600, "Energy full", "Play again", "", "energy");
        UnityNotification.CancelNotification(8);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
