/*
 * Schedules local notifications for a Unity game through AlarmManager and, when the alarm
 * broadcast arrives, posts a system notification and can also float a draggable image banner above
 * other apps. The public static methods called from Unity pack the display settings into intent
 * extras and pass them to a private scheduler, which registers a broadcast aimed back at this
 * receiver with the notification id as request code. onReceive reads those extras, reschedules
 * itself when a repeat interval is present, builds the banner if an image is given and overlay
 * drawing is allowed, then posts the notification. Banners are tracked in a shared static list,
 * changed through synchronized helpers, so the close button, the timeout thread, a tap and the
 * clean-all call can each remove them.
 */
package com.zenbevio.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class UnityNotification extends BroadcastReceiver {

    /**
     * Banners currently attached to the window manager; the list is created lazily by
     * AddFrameLayout and stays null until the first banner is shown.
     */
    private static List<FrameLayout> notifyLayouts;

    /**
     * Text-only entry point: uses the current Unity activity as context and passes empty strings
     * and a zero offset for the banner fields, so onReceive skips the banner because IsNullOrEmpty
     * treats the empty image name as absent.
     */
    public static void SetNotification(int id, int afterDays, int hour, int minute, int repeatTime, String title, String message, String ticker, String notificationSource) {

        Context context = UnityPlayer.currentActivity;

        SetNotification(context, id, afterDays, hour, minute, repeatTime, title, message, ticker, "", "", "", 0, "", notificationSource);
    }

    /**
     * Same as the text-only call but forwards the banner settings; non-empty color strings must be
     * in a form Color.parseColor accepts, and textFontName is looked up under the
     * UnityNotification assets folder.
     */
    public static void SetNotificationWithImage(int id, int afterDays, int hour, int minute, int repeatTime, String title, String message, String ticker, String notificationImage, String textColor,String textBorderColor,int textWidthOffset, String textFontName, String notificationSource) {

        Context context = UnityPlayer.currentActivity;

        SetNotification(context, id, afterDays, hour, minute, repeatTime, title, message, ticker, notificationImage, textColor, textBorderColor, textWidthOffset, textFontName, notificationSource);
    }

    /**
     * Fire time is today at hour:minute with seconds and milliseconds zeroed, moved forward
     * afterDays days. Nothing here moves a time that has already passed today to the next day, so
     * afterDays 0 with an earlier hour gives a time in the past.
     */
    private static void SetNotification(Context context, int id, int afterDays, int hour, int minute, int repeatTime, String title, String message, String ticker, String notificationImage, String textColor, String textBorderColor, int textWidthOffset, String textFontName, String notificationSource) {
        // Negative offsets are clamped so the date never moves backward.
        if (afterDays < 0) {
            afterDays = 0;
        }

        Calendar notificationTime = Calendar.getInstance();
        notificationTime.set(Calendar.HOUR_OF_DAY, hour);
        notificationTime.set(Calendar.MINUTE, minute);
        notificationTime.set(Calendar.SECOND, 0);
        notificationTime.set(Calendar.MILLISECOND, 0);

        // Adding to DAY_OF_YEAR lets Calendar roll over month and year ends, e.g. December 31 plus
        // 2 days gives January 2.
        notificationTime.add(Calendar.DAY_OF_YEAR, afterDays);


        // The extras carry everything onReceive needs, since the receiver runs later with no other
        // state from this call.
        Intent notificationIntent = new Intent(context, UnityNotification.class);
        notificationIntent.putExtra("ticker", ticker);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("message", message);
        notificationIntent.putExtra("notification_image", notificationImage);
        notificationIntent.putExtra("text_color",textColor);
        notificationIntent.putExtra("text_stroke_color",textBorderColor);
        notificationIntent.putExtra("text_width_offset",textWidthOffset);
        notificationIntent.putExtra("text_font_name",textFontName);
        notificationIntent.putExtra("notification_source",notificationSource);
        notificationIntent.putExtra("id", id);
        // repeat_time is only written for positive values; onReceive reads a missing key as 0 and
        // then does not reschedule.
        if (repeatTime > 0) {
            notificationIntent.putExtra("repeat_time", repeatTime);
        }
        // The requested clock time travels with the alarm so a repeat whose interval is whole days
        // can snap back to it.
        notificationIntent.putExtra("fire_hour", hour);
        notificationIntent.putExtra("fire_minute", minute);


        SetNotification(context, notificationTime, id, notificationIntent);
    }

    /**
     * Used for repeats: fire time is now plus afterSeconds. When the interval is an exact multiple
     * of 86400 seconds the clock time is reset to hour:minute, removing drift from late delivery;
     * e.g. 86400 handled at 09:00:07 gives tomorrow 09:00:00, while 3600 handled at 09:00:07 gives
     * 10:00:07.
     */
    private static void SetNotificationAfterSeconds(Context context, int id, int afterSeconds, int hour, int minute, int repeatTime, String title, String message, String ticker, String notificationImage, String textColor, String textBorderColor, int textWidthOffset, String textFontName,String notificationSource) {
        Calendar notificationTime = Calendar.getInstance();
        notificationTime.add(Calendar.SECOND, afterSeconds);
        if (afterSeconds % (24 * 60 * 60) == 0) {
            notificationTime.set(Calendar.HOUR_OF_DAY, hour);
            notificationTime.set(Calendar.MINUTE, minute);
            notificationTime.set(Calendar.SECOND, 0);
            notificationTime.set(Calendar.MILLISECOND, 0);
        }


        // Rebuilds the same extras as the day-based path, so a repeating alarm keeps carrying its
        // interval and clock time forward to the next onReceive.
        Intent notificationIntent = new Intent(context, UnityNotification.class);
        notificationIntent.putExtra("ticker", ticker);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("message", message);
        notificationIntent.putExtra("notification_image", notificationImage);
        notificationIntent.putExtra("text_color",textColor);
        notificationIntent.putExtra("text_stroke_color",textBorderColor);
        notificationIntent.putExtra("text_width_offset",textWidthOffset);
        notificationIntent.putExtra("text_font_name",textFontName);
        notificationIntent.putExtra("notification_source",notificationSource);
        notificationIntent.putExtra("id", id);
        if (repeatTime > 0) {
            notificationIntent.putExtra("repeat_time", repeatTime);
        }
        notificationIntent.putExtra("fire_hour", hour);
        notificationIntent.putExtra("fire_minute", minute);


        SetNotification(context, notificationTime, id, notificationIntent);
    }

    /**
     * Registers a wakeup alarm in wall-clock time. The request code is the notification id and
     * FLAG_UPDATE_CURRENT is used, so scheduling the same id again replaces the earlier alarm and
     * refreshes its extras instead of adding a second one.
     */
    private static void SetNotification(Context context, Calendar notificationTime, int id, Intent notificationIntent) {

        //get the AlarmManager service
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            //自セットではintentは同じで、idのみを変える
            am.set(AlarmManager.RTC_WAKEUP, notificationTime.getTimeInMillis(), PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // From KitKat plain set may be delivered inexactly, so setExact is used; from
            // Marshmallow setExactAndAllowWhileIdle also lets the alarm fire while the device is
            // idle.
            am.setExact(AlarmManager.RTC_WAKEUP, notificationTime.getTimeInMillis(), PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notificationTime.getTimeInMillis(), PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }


    /**
     * Cancels a pending alarm by rebuilding a matching PendingIntent: the request code and target
     * component must equal those used when scheduling, while extras are not part of PendingIntent
     * matching, so a bare intent is enough. A notification already on screen is left alone.
     */
    public static void CancelNotification(int id) {
        // cancel the scheduled alarm for this id
        Activity context = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, UnityNotification.class);
        PendingIntent operation = PendingIntent.getBroadcast(context, id, intent, 0);
        alarmManager.cancel(operation);
    }

    /**
     * Removes a notification already posted under this id; any scheduled alarm for the id stays in
     * place.
     */
    public static void CleanNotification(int id) {
        NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * Clears every notification this app has posted and also detaches every tracked banner.
     */
    public static void CleanAllNotifications() {
        NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        RemoveAllNotifyWindows(UnityPlayer.currentActivity);
    }

    /**
     * Detaches each tracked banner that is still attached, then empties the list; synchronized
     * with AddFrameLayout and RemoveFrameLayout. A failing removeView is logged and the loop goes
     * on with the rest.
     */
    public static synchronized void RemoveAllNotifyWindows(Context context){
        if (notifyLayouts != null && notifyLayouts.isEmpty() == false) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            for(FrameLayout notifyFrameLayout : notifyLayouts){
                // A non-null parent is used as the sign that the view is still attached to a
                // window.
                if (notifyFrameLayout != null && notifyFrameLayout.getParent() != null) {
                    try {
                        windowManager.removeView(notifyFrameLayout);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            notifyLayouts.clear();
        }
    }

    /**
     * Reads a string extra from the intent the Unity activity currently holds, such as
     * notification_source set when a notification or banner opened it; gives null when the key is
     * missing.
     */
    public static String GetIntent(String key) {
        Intent intent = UnityPlayer.currentActivity.getIntent();
        return intent.getStringExtra(key);
    }

    /**
     * Replaces the activity's intent with an empty one so later GetIntent calls no longer see
     * extras from the notification that opened it.
     */
    public static void ClearIntent() {
        UnityPlayer.currentActivity.setIntent(new Intent());
    }

    public static boolean AreNotificationsEnabled() {
        return NotificationManagerCompat.from(UnityPlayer.currentActivity).areNotificationsEnabled();
    }

    /**
     * Tries the per-app notification settings screen, passing the package and uid extras; if
     * starting it throws, falls back to the general app details page.
     */
    public static void OpenNotificationSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", UnityPlayer.currentActivity.getPackageName());
            intent.putExtra("app_uid", UnityPlayer.currentActivity.getApplicationInfo().uid);
            UnityPlayer.currentActivity.startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
            intent.setData(uri);
            UnityPlayer.currentActivity.startActivity(intent);
        }
    }
    /**
     * Opens the system app details page for this package.
     */
    public static void OpenSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
        intent.setData(uri);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    private static WindowManager windowManager;
    /**
     * Touch state of the current banner gesture: raw screen coordinates at touch-down and at the
     * last applied move, plus whether the gesture passed the movement threshold; shared by all
     * banners because the fields are static.
     */
    private static int dragLastX;
    private static int dragLastY;
    private static int dragDownX;
    private static int dragDownY;
    private static boolean dragIsMove;
    /**
     * On Marshmallow and later, sends the user to the overlay permission screen for this package
     * unless it is already granted; earlier versions do nothing. onReceive only shows banners once
     * drawing overlays is allowed.
     */
    public static void OpenOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (!Settings.canDrawOverlays(UnityPlayer.currentActivity)) {
                Log.d("unity", "OpenOverlayPermission");
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Uri.parse("package:"+UnityPlayer.currentActivity.getPackageName()));
                UnityPlayer.currentActivity.startActivity(myIntent);
            }
        }
    }

    /**
     * Runs when an alarm fires: reads the extras written by the schedulers, schedules the next
     * occurrence if repeating, shows a banner when possible, and posts the notification whose tap
     * opens the Unity activity.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        final String ticker      = intent.getStringExtra("ticker");
        final String title       = intent.getStringExtra("title");
        final String msg         = intent.getStringExtra("message");
        final String source      = intent.getStringExtra("notification_source");

        final String imageName = intent.getStringExtra("notification_image");
        final String textColor = intent.getStringExtra("text_color");
        final String textBorderColor = intent.getStringExtra("text_stroke_color");
        final int textWidthOffset = intent.getIntExtra("text_width_offset", 0);
        final String textFontName = intent.getStringExtra("text_font_name");

        // A missing id reads as 0.
        final int id             = intent.getIntExtra("id", 0);

        //繰り返しだった場合の処理
        int repeatTime = intent.getIntExtra("repeat_time", 0);
        // The next occurrence is scheduled before anything is shown, using repeatTime both as the
        // delay and as the interval to carry forward, so the chain continues even if posting the
        // notification later returns early.
        if (repeatTime > 0) {

            int hour = intent.getIntExtra("fire_hour", 0);
            int minute = intent.getIntExtra("fire_minute", 0);

            SetNotificationAfterSeconds(context, id, repeatTime, hour, minute, repeatTime, title, msg, ticker, imageName, textColor, textBorderColor, textWidthOffset, textFontName, source);

        }

        // The Unity activity class is looked up by name so both the banner and the notification
        // can open it; a lookup failure is only logged.
        String className = "com.unity3d.player.UnityMainActivity";
        Class<?> actClass = null;
        try {
            actClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Log.d("unity", "onReceive notification id: " + id);

        //通知と同時にイメージダイアログ表示
        if (!IsNullOrEmpty(imageName) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context)))) {

            // A tap on the banner starts this intent, carrying the source so the game can read it
            // with GetIntent.
            final Intent notifyWindowIntent = new Intent(context, actClass);
            notifyWindowIntent.putExtra("notification_source", source);

            // Without a decodable image no banner is built, but the notification is still posted
            // below.
            Bitmap bitmap = GetBitmap(imageName, context);
            if (bitmap != null) {

                WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                // Screen width in pixels, used as the target width of the background.
                float deviceWidth = context.getResources().getDisplayMetrics().widthPixels;

                FrameLayout notifyLayout = new FrameLayout(context);

                Bitmap bgBitmap = GetBitmapFromAssets("AppYeast/UnityNotification/image_bg.png", context);
                // Every asset is scaled by the same factor so it keeps its size relative to the
                // background; e.g. a 540-pixel-wide background on a 1080-pixel screen gives
                // bgScale 2, so a 100 by 100 image becomes 200 by 200.
                float bgScale = deviceWidth / bgBitmap.getWidth();

                ImageView notifyBg = new ImageView(context);
                notifyBg.setImageBitmap(bgBitmap);
                notifyBg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams((int) (bgBitmap.getWidth() * bgScale), (int) (bgBitmap.getHeight() * bgScale), Gravity.CENTER);

                notifyLayout.addView(notifyBg,bgParams);


                // The scaled background size, reused to size the text area and the window height.
                int width = bgParams.width;
                int bgHeight = bgParams.height;


                ImageView notifyImage = new ImageView(context);
                notifyImage.setImageBitmap(bitmap);
                notifyImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams((int)(bitmap.getWidth() * bgScale),(int)(bitmap.getHeight() * bgScale), Gravity.LEFT | Gravity.TOP);
                // The image is centred within the left half of the screen plus 5dp, and vertically
                // within the background below a 30dp top band. Example at density 2 with screen
                // 1080, background 400 high and a 200 by 200 scaled image: leftMargin = (540 -
                // 200) / 2 + 10 = 180, topMargin = (400 - 60 - 200) / 2 + 60 = 130.
                childParams.leftMargin = (int)((deviceWidth / 2.0f - childParams.width) / 2.0f + ConvertDpToPixel(5, context));
                childParams.topMargin = (int) (bgHeight - ConvertDpToPixel(30, context) - childParams.height) / 2 + (int)ConvertDpToPixel(30, context);

                notifyLayout.addView(notifyImage,childParams);

                // Stroke and fill default to black; a non-empty value must be a color string such
                // as #RRGGBB, since Color.parseColor throws IllegalArgumentException on text it
                // cannot read.
                int strokeColor = Color.BLACK;
                if (!IsNullOrEmpty(textBorderColor)) {
                    strokeColor = Color.parseColor(textBorderColor);
                }

                int fillColor = Color.BLACK;
                if (!IsNullOrEmpty(textColor)) {
                    fillColor = Color.parseColor(textColor);
                }

                NotifyTextView notifyText = new NotifyTextView(context, strokeColor,fillColor);
                notifyText.setGravity(Gravity.CENTER);
                notifyText.setText(msg);
                // Size is in scaled pixels, the default unit of setTextSize.
                notifyText.setTextSize(15);
                notifyText.setLineSpacing(0,1.5f);

                // If the font cannot be loaded the helper gives null and the default typeface
                // stays.
                Typeface tf = GetTypefaceFromAssets(String.format("AppYeast/UnityNotification/%s", textFontName), context);
                if (tf != null) {
                    notifyText.setTypeface(tf);
                }

                // The text area sits on the right: half the background width plus 10dp plus
                // textWidthOffset dp wide, and the background height less a 30dp top band and a
                // 45dp bottom band. Example at density 2 with width 1080, height 400 and offset 0:
                // 540 + 20 = 560 wide, 400 - 60 - 90 = 250 high.
                childParams = new FrameLayout.LayoutParams(width / 2 + (int)ConvertDpToPixel(10 + textWidthOffset, context),
                        bgHeight - (int)ConvertDpToPixel(30, context) - (int)ConvertDpToPixel(45, context),
                        Gravity.RIGHT | Gravity.TOP);

                childParams.rightMargin = (int)ConvertDpToPixel(10, context);
                childParams.topMargin = (int)ConvertDpToPixel(30, context);

                notifyLayout.addView(notifyText, childParams);



                // The close bitmap is loaded only for its size, so the button scales with bgScale
                // like the other assets.
                Button closeButton = new Button(context);
                Bitmap closeBitmap = GetBitmapFromAssets("AppYeast/UnityNotification/image_close.png", context);
                Drawable closeDrawable = GetDrawableFromAssets("AppYeast/UnityNotification/image_close.png", context);
                closeButton.setBackground(closeDrawable);
                closeButton.setText("X");
                closeButton.setPadding(0, 0, 0, 0);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Detaching and untracking together keeps later clean-all calls and the
                        // timeout thread from handling this banner again.
                        windowManager.removeView(notifyLayout);
                        RemoveFrameLayout(notifyLayout);
                    }
                });



                childParams = new FrameLayout.LayoutParams((int)(closeBitmap.getWidth() * bgScale),(int)(closeBitmap.getHeight() * bgScale), Gravity.RIGHT | Gravity.TOP);
                childParams.topMargin = (int)ConvertDpToPixel(3, context);
                childParams.rightMargin = (int)ConvertDpToPixel(5, context);

                notifyLayout.addView(closeButton, childParams);

                // The window spans the full width and the background height at the top-left;
                // TYPE_PHONE places it above other apps, which is why overlay permission is
                // checked first, and FLAG_NOT_FOCUSABLE leaves key input with whatever is
                // underneath.
                WindowManager.LayoutParams windowLayoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  bgParams.height, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                windowLayoutParams.gravity = Gravity.LEFT|Gravity.TOP;
                windowLayoutParams.x = 0;
                windowLayoutParams.y = 0;

                // A do-nothing click listener, which also marks the background view as clickable.
                notifyBg.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    }
                });

                // A gesture becomes a drag once either axis moves more than 10 pixels from the
                // last applied position; only vertical movement is applied to the window's y, so
                // the banner slides up and down. A release without a drag counts as a tap.
                // Returning true consumes every event, so the view's own click handling is not
                // reached.
                notifyBg.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v,MotionEvent event) {
                        if(event.getAction()==MotionEvent.ACTION_DOWN){
                            dragDownY = dragLastY = (int) event.getRawY();
                            dragDownX = dragLastX = (int) event.getRawX();
                            dragIsMove = false;
                        } else if(event.getAction()==MotionEvent.ACTION_MOVE){
                            int y = (int) event.getRawY();
                            int x = (int) event.getRawX();
                            int upMoveY = y - dragLastY;
                            int leftMoveX = x - dragLastX;
                            // Example: down at y 500, a move to 506 is ignored, a move to 515
                            // shifts the window by 15 and makes 515 the new reference. A purely
                            // horizontal move past 10 marks a drag but moves nothing.
                            if (Math.abs(leftMoveX) > 10 || Math.abs(upMoveY) > 10)
                            {
                                dragIsMove = true;
                                dragLastY = y;
                                dragLastX = x;
                                if (Math.abs(upMoveY) > 10){
                                    windowLayoutParams.y = windowLayoutParams.y + upMoveY;
                                    windowManager.updateViewLayout(notifyLayout, windowLayoutParams);
                                }
                            }
                        }else if (event.getAction()==MotionEvent.ACTION_UP){
                            if (dragIsMove == false) {
                                // The context here belongs to a receiver, not an activity, so the
                                // activity must be started in a new task.
                                notifyWindowIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(notifyWindowIntent);

                                RemoveAllNotifyWindows(context);
                            }
                        }
                        return true;
                    }
                });

                //自動的に消える
                new Thread(){
                    @Override
                    public void run() {
                        // After 60 seconds the banner is removed if it is still tracked, that is,
                        // not already closed by its button, a tap or a clean-all call; an
                        // interruption just ends the wait early.
                        try {
                            Thread.sleep(60 * 1000);
                        } catch (InterruptedException e) {
                        }
                        if (notifyLayouts.contains(notifyLayout)) {
                            RemoveFrameLayout(notifyLayout);
                            try {
                                // Errors are swallowed since the view may already have been
                                // detached.
                                windowManager.removeView(notifyLayout);
                            } catch (Exception ex) {
                                //何もしない
                            }
                        }
                    }
                }.start();

                // The banner is tracked only after it is attached, so clean-all never sees a view
                // that was not added.
                windowManager.addView(notifyLayout, windowLayoutParams);
                AddFrameLayout(notifyLayout);

            }
        }

        // Tapping the notification opens the Unity activity with the same source extra; the id as
        // request code with FLAG_UPDATE_CURRENT gives each id its own PendingIntent and refreshes
        // its extras.
        Intent unityIntent = new Intent(context, actClass);
        unityIntent.putExtra("notification_source", source);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, unityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(context);

        builder
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(msg);

        // The small icon is the application icon; if the package lookup fails the method returns
        // without posting anything.
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            builder.setSmallIcon(appInfo.icon);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        Resources resources = context.getResources();
        // The large icon comes from a drawable resource named app_icon in this package.
        builder.setLargeIcon(BitmapFactory.decodeResource(resources,resources.getIdentifier("app_icon", "drawable", context.getPackageName())));

        // A ticker is only set when non-empty.
        if(ticker!=null && ticker.length() > 0){
            builder.setTicker(ticker);
        }

        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // getNotification is the builder's older name for producing the finished Notification.
        Notification notification = builder.getNotification();

        // Posting under the notification id means a later alarm with the same id replaces the
        // visible notification, and CleanNotification can remove it by that id.
        notificationManager.notify(id, notification);
    }

    /**
     * Creates the list on first use and ignores a layout that is already tracked.
     */
    private static synchronized void AddFrameLayout(FrameLayout notifyFrameLayout) {
        if (notifyLayouts == null) {
            notifyLayouts = new ArrayList<FrameLayout>();
        }
        if (!notifyLayouts.contains(notifyFrameLayout)) {
            notifyLayouts.add(notifyFrameLayout);
        }
    }

    /**
     * Does nothing when the list was never created or the layout is not tracked.
     */
    private static synchronized void RemoveFrameLayout(FrameLayout notifyFrameLayout) {
        if (notifyLayouts != null && notifyLayouts.contains(notifyFrameLayout)) {
            notifyLayouts.remove(notifyFrameLayout);
        }
    }

    /**
     * Names with this prefix are read from the app's assets; any other name is opened as a file
     * path.
     */
    private static Bitmap GetBitmap(String imageName,Context context) {
        if (imageName.startsWith("AppYeast")) {
            return GetBitmapFromAssets(imageName,context);
        }
        return GetBitmapFromInternalStorage(imageName);
    }

    /**
     * Open or read failures are logged and give null, as does data BitmapFactory cannot decode.
     */
    private static Bitmap GetBitmapFromInternalStorage(String imageName) {
        Bitmap bitmap = null;

        try {
            FileInputStream fis = new FileInputStream(new File(imageName));
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        }catch (Exception e){
            Log.e("unity","GetBitmapFromInternalStorage File does not exist! " + imageName);
        }
        return bitmap;
    }

    /**
     * Gives null when the asset is missing or cannot be decoded, logging the name.
     */
    private static Bitmap GetBitmapFromAssets(String imageName,Context context){
        Bitmap bitmap = null;
        try {
            InputStream inputStream = context.getAssets().open(imageName);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        }catch (Exception e){
            Log.e("unity","GetDrawableFromAssets File does not exist! "+imageName);
        }
        return bitmap;
    }

    /**
     * Same loading as the bitmap helper but yields a Drawable for use as a view background; null
     * on failure.
     */
    private static Drawable GetDrawableFromAssets(String imageName,Context context){
        Drawable drawable = null;
        try {
            InputStream inputStream = context.getAssets().open(imageName);
            drawable = Drawable.createFromStream(inputStream, null);
            inputStream.close();
        }catch (Exception e){
            Log.e("unity","GetDrawableFromAssets File does not exist! "+imageName);
        }
        return drawable;
    }

    /**
     * Gives null when the font asset is missing or unreadable, letting the caller keep the default
     * typeface.
     */
    private static Typeface GetTypefaceFromAssets(String fontName,Context context){
        Typeface tf = null;
        try {
            tf = Typeface.createFromAsset(context.getAssets(), fontName);
        }
        catch (Exception e){
            Log.e("unity","GetTypefaceFromAssets File does not exist! "+fontName);
        }
        return tf;
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline; e.g. at 480 dpi, 30dp becomes 30 * 3 = 90
     * pixels.
     */
    private static float ConvertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * The literal text null is also treated as absent, so a null passed on as text is not taken
     * for a real value.
     */
    private static boolean IsNullOrEmpty(String str) {
        if(str == null || str.isEmpty() || str.equals("null")) {
            return true;
        }
        return false;
    }

}
