/*
 * Checks the static NativeInfo calls Unity makes, with a Unity main activity set as
 * UnityPlayer.currentActivity. A single test covers the account email, Android id, advertising id,
 * elapsed time, clipboard copy and the add-account intent.
 */
package com.zenbevio.nativeinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.unity3d.player.UnityMainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NativeInfoTest {

    @Test
    public void answersUnityWithTheDeviceValues() {
        UnityMainActivity activity = Robolectric.buildActivity(UnityMainActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Two accounts of different types are added; the expected answer is the com.google one, so
        // the other type must be skipped.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player", "com.twitter"));
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@mail.example", "com.google"));

        assertEquals("player@mail.example", NativeInfo.GetEmailAccount());
        assertEquals(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID),
                NativeInfo.GetAndroidID());
        String adId = NativeInfo.GetGoogleAdvertiseID();
        // The advertising id must be non-empty and the same on a second call.
        assertFalse(adId.isEmpty());
        assertEquals(adId, NativeInfo.GetGoogleAdvertiseID());
        assertTrue(NativeInfo.GetElapsedRealtime() >= 0);

        NativeInfo.CopyToClipboard("invite code 42");
        // The clipboard is read only after the main looper runs its pending tasks.
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        NativeInfo.StartAddGoogleAccountIntent();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The add-account screen must be started from the current activity with
        // ACTION_ADD_ACCOUNT.
        assertEquals(Settings.ACTION_ADD_ACCOUNT, started.getAction());
    }
}
