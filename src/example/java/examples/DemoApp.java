package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.up.ads.demo.MainForeignActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import testsupport.Sdk;

/**
 * Starts the demo app (its launcher, MainForeignActivity) under Robolectric against the stand-in server, lets it
 * run, prints the screen and the app's new log lines (its tag AdsSdk_demo), then presses the buttons named in the
 * system property "press" (id names, comma separated, in order; a button that opens a screen moves on to that screen;
 * a disabled one is not pressed), printing the same after each.
 * Run: mvn -q test -Dtest=DemoApp -Dsurefire.failIfNoSpecifiedTests=false -Dpress=btnInterstitial,buttonLoadInter,buttonShowInter
 */
@RunWith(RobolectricTestRunner.class)
public class DemoApp {

    private Activity top;
    private int logsPrinted;

    @Test
    public void run() {
        // The framework's calendar runs on Robolectric's clock: set it to today, as on a device.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()));
        Sdk.freshUpAds();
        top = Robolectric.buildActivity(MainForeignActivity.class).setup().get();
        runFor(12000);
        print("started");
        String press = System.getProperty("press", "");
        for (String name : press.split(",")) {
            if (name.trim().isEmpty()) continue;
            int id = top.getResources().getIdentifier(name.trim(), "id", top.getPackageName());
            View button = id == 0 ? null : top.findViewById(id);
            if (button == null) {
                System.out.println("\n== no button " + name + " on " + top.getClass().getSimpleName());
                continue;
            }
            if (!button.isEnabled()) {
                System.out.println("\n== " + name + " is disabled: not pressed");
                continue;
            }
            button.performClick();
            runFor(8000);
            print("after pressing " + name);
        }
    }

    /** Lets the app's threads and Robolectric's clock run for about that many milliseconds, following new screens. */
    private void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    top = Robolectric.buildActivity(type, next).setup().get();
                } catch (ClassNotFoundException e) {
                    System.out.println("(started " + next + ")");
                }
            } else if (next != null) {
                System.out.println("(started " + next + ")");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void print(String when) {
        System.out.println("\n== screen " + when + ": " + top.getClass().getName());
        printViews(top.getWindow().getDecorView());
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + " (" + ShadowToast.shownToastCount() + " so far)");
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AdsSdk_demo");
        for (ShadowLog.LogItem item : logs.subList(logsPrinted, logs.size())) {
            System.out.println("log: " + item.msg);
        }
        logsPrinted = logs.size();
    }

    private void printViews(View view) {
        if (view.getId() != View.NO_ID && view instanceof TextView) {
            String name = view.getResources().getResourceEntryName(view.getId());
            System.out.println(name + ": \"" + ((TextView) view).getText() + "\"" + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view.getClass().getName().contains(".ads.")) {
            System.out.println("ad view: " + view.getClass().getName());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
