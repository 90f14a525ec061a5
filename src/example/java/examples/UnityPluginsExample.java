/*
 * Plays Unity's side for five native plug-ins under Robolectric. It builds UnityMainActivity and
 * sets it as UnityPlayer.currentActivity before any plug-in call. It then calls each plug-in's
 * statics in turn, using Robolectric shadows where a device would answer: it grants the permission
 * request by hand, drains started intents, fires the scheduled alarms itself, and reads back the
 * clipboard, notifications, window views and logs. ShadowAssetSoundPool is registered through
 * @Config, so the sounds played can be read from its played field. The run ends by printing every
 * message sent to UnityPlayer.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.calsanor.nativeaudio.NativeAudio;
import com.calsanor.nativeaudio.ShadowAssetSoundPool;
import com.unity3d.nativelog.NativeLog;
import com.unity3d.player.UnityMainActivity;
import com.unity3d.player.UnityPlayer;
import com.zenbevio.nativeinfo.NativeInfo;
import com.zenbevio.nativeshare.NativeShare;
import com.zenbevio.notification.UnityNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Does Unity's part for the five native plug-ins: hands over the game's activity, calls each plug-in's statics
 * the way a game script does, plays the system's part (permission answer, share result, alarm), and prints
 * what came back. Run: mvn -q test -Dtest=UnityPluginsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAssetSoundPool.class)
public class UnityPluginsExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(UnityMainActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Registers one account of type com.google with the shadow AccountManager, giving
        // GetEmailAccount an account to find.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@mail.example", "com.google"));

        System.out.println("== NativeInfo");
        System.out.println("GetEmailAccount     " + NativeInfo.GetEmailAccount());
        System.out.println("GetAndroidID        " + NativeInfo.GetAndroidID());
        System.out.println("GetGoogleAdvertiseID " + NativeInfo.GetGoogleAdvertiseID());
        System.out.println("GetElapsedRealtime  " + NativeInfo.GetElapsedRealtime());
        NativeInfo.CopyToClipboard("invite code 42");
        // Runs any work CopyToClipboard queued on the main looper before the primary clip is read.
        ShadowLooper.idleMainLooper();
        System.out.println("clipboard           " + ((android.content.ClipboardManager) activity
                .getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        NativeInfo.StartAddGoogleAccountIntent();
        // Prints and removes whatever the add-account call started.
        printStarted(activity);

        System.out.println("== NativeShare");
        // Writes a three-byte file into the app's files directory; several share calls below pass
        // its path as the attachment.
        File shot = new File(activity.getFilesDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write(new byte[]{1, 2, 3});
        }
        NativeShare.RequestExternalPermission("perm-1");
        // The shadow records the last permission request; its permission names are printed here.
        System.out.println("permission asked    " + String.join(",", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Robolectric shows no permission prompt, so the grant is delivered by hand with the
        // plug-in's own request code and WRITE_EXTERNAL_STORAGE granted.
        NativeShare.onRequestPermissionsResult(NativeShare.requestExternalPermissionCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Each share call is followed by printStarted to print the intents it started; calls with
        // a null path or url run without that part.
        NativeShare.Share("share-1", "Beat my score", shot.getPath(), "Share with");
        printStarted(activity);
        NativeShare.ShareAllContent("share-2", "Subject", "Come play", "https://game.example", null, "Share with");
        printStarted(activity);
        NativeShare.ShareWithEMail("share-3", "Subject", "Line 1\nLine 2", "https://game.example", shot.getPath(), "Mail");
        printStarted(activity);
        NativeShare.ShareWithSMS("share-4", "Come play", null, "SMS");
        printStarted(activity);
        NativeShare.ShareWithFacebook("share-5", "Come play", shot.getPath());
        printStarted(activity);
        NativeShare.ShareWithTwitter("share-6", "Come play", null);
        printStarted(activity);
        NativeShare.ShareFromExternal("share-7", "Clip", shot.getPath(), "Share with");
        printStarted(activity);
        NativeShare.ShareAllContentFromExternal("share-8", "Subject", "Text", "https://game.example", null, "Share with");
        printStarted(activity);
        // Delivers RESULT_OK with the plug-in's request code and no data, as a finished share
        // screen would.
        NativeShare.onActivityResult(NativeShare.requestCode, Activity.RESULT_OK, null);

        System.out.println("== UnityNotification");
        // Grants the overlay permission before the notifications are set; the overlay window count
        // is printed after the alarms fire.
        ShadowSettings.setCanDrawOverlays(true);
        UnityNotification.SetNotification(1, 0, 20, 0, 86400, "Daily reward", "Your reward is ready", "reward", "daily");
        UnityNotification.SetNotificationWithImage(2, 1, 9, 0, 0, "Chest", "A chest is waiting", "chest",
                "AppYeast/UnityNotification/image_close.png", "#FFFFFF", "#000000", 0, "none.ttf", "chest");
        // Two SetNotification calls above; the shadow's list of scheduled alarms is read through
        // this handle.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        System.out.println("alarms scheduled    " + alarms.getScheduledAlarms().size());
        // Robolectric never fires alarms on its own: each of the two is taken from the shadow
        // (which removes it) and its saved broadcast intent is passed to a new UnityNotification
        // receiver.
        for (int i = 0; i < 2; i++) {
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            new UnityNotification().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
        }
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification posted " + n.extras.getString(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        // Counts the views added through the window manager, read from its Robolectric shadow.
        System.out.println("overlay windows     " + ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews().size());
        // Read again after firing, since the receivers may schedule alarms anew.
        System.out.println("alarms after firing " + alarms.getScheduledAlarms().size() + " (the daily one again)");
        UnityNotification.CancelNotification(1);
        UnityNotification.CleanAllNotifications();
        // Shows what remains after cancelling id 1 and cleaning all: the scheduled alarms and the
        // posted notifications.
        System.out.println("after cancel/clean  alarms " + alarms.getScheduledAlarms().size()
                + ", notifications " + shadowOf(notifications).size());
        System.out.println("AreNotificationsEnabled " + UnityNotification.AreNotificationsEnabled());
        // GetIntent reads from the current activity's intent, so an intent with the
        // notification_source extra is set on it first.
        activity.setIntent(new Intent().putExtra("notification_source", "daily"));
        System.out.println("GetIntent(notification_source) " + UnityNotification.GetIntent("notification_source"));

        System.out.println("== NativeAudio");
        NativeAudio audio = new NativeAudio(activity);
        // LoadSound returns an id used by the later play and unload calls; the looper is idled
        // after loading and after playing so queued work runs.
        int sound = audio.LoadSound("AppYeast/NativeAudio/click.wav");
        ShadowLooper.idleMainLooper();
        audio.PlaySound(sound, 0.8f);
        ShadowLooper.idleMainLooper();
        System.out.println("LoadSound -> " + sound + ", played " + ShadowAssetSoundPool.played);
        audio.UnloadSound(sound);
        // Plays the same id after UnloadSound; the played list is printed again to show what was
        // recorded.
        audio.PlaySound(sound);
        System.out.println("after UnloadSound, played " + ShadowAssetSoundPool.played);

        System.out.println("== NativeLog");
        NativeLog.Log("game", "hello from Unity");
        NativeLog.LogWarning("game", "a warning");
        NativeLog.LogError("game", "an error");
        // ShadowLog keeps the logcat lines, so the three NativeLog calls are read back by tag with
        // their priority type.
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("game")) {
            System.out.println("log " + item.type + " " + item.msg);
        }

        System.out.println("== Messages Unity received");
        for (String message : UnityPlayer.sentMessages) {
            System.out.println(message);
        }
    }

    /**
     * Prints and removes each intent the activity started, oldest first. For a chooser, the intent
     * wrapped in EXTRA_INTENT is shown, so its type, package, text and stream are printed instead
     * of the chooser's own.
     */
    private static void printStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            Intent shown = inner == null ? intent : inner;
            System.out.println("started " + intent.getAction() + (inner == null ? "" : " of " + inner.getAction())
                    + " type=" + shown.getType() + " package=" + shown.getPackage()
                    + " text=" + shown.getExtras().get(Intent.EXTRA_TEXT) + " stream=" + shown.getExtras().get(Intent.EXTRA_STREAM));
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }
}
