/*
 * Tests NativeShare, which answers Unity with AY_ShareHelper messages gathered in
 * UnityPlayer.sentMessages. setUp builds a Unity main activity, makes it the current one and
 * clears the messages, so each test sees only its own. Shares start a chooser for a result, and
 * the tests feed activity and permission results back by calling the static handlers directly.
 */
package com.zenbevio.nativeshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.unity3d.player.UnityMainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NativeShareTest {

    private UnityMainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityMainActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        UnityPlayer.sentMessages.clear();
    }

    @Test
    public void sharesAnImageThroughTheFileProvider() throws Exception {
        // A real file under the app's files dir, which the content URI asserted below maps through
        // the "files" root.
        File image = new File(activity.getFilesDir(), "shots/score.png");
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{1, 2, 3});
        }

        NativeShare.Share("share-1", "My score", image.getPath(), "Share with");

        // The chooser is started for a result and carries the actual share intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("My score", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/*", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared as a content URI under the fileprovider authority, e.g.
        // files/shots/score.png for a file at <filesDir>/shots/score.png.
        assertEquals("content://com.up.ads.demo.fileprovider/files/shots/score.png", uri.toString());
        // Reading three bytes through the URI shows the provider serves the written file.
        assertEquals(3, activity.getContentResolver().openInputStream(uri).available());

        // RESULT_OK must answer OnPositive and RESULT_CANCELED OnNegative, each with the share id
        // and in call order.
        NativeShare.onActivityResult(NativeShare.requestCode, Activity.RESULT_OK, null);
        NativeShare.onActivityResult(NativeShare.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("[AY_ShareHelper.OnPositive(share-1), AY_ShareHelper.OnNegative(share-1)]",
                UnityPlayer.sentMessages.toString());
    }

    @Test
    public void aMissingFileSharesTextOnly() {
        // The image path does not exist, so the share must fall back to text only.
        NativeShare.ShareAllContent("share-2", "Subject", "Come play", "https://game.example", "/nope.png", "Share");

        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // The text is the body and the link joined by a newline.
        assertEquals("Come play\nhttps://game.example", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void permissionRequestAnswersUnityWithTheUsersChoice() {
        NativeShare.RequestExternalPermission("req-1");
        // The permission request must use NativeShare's own request code.
        assertEquals(NativeShare.requestExternalPermissionCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // The result is passed with request code 1; a denied grant must answer
        // OnGrantPermissionFailed and a granted one OnGrantPermissionSuccessed.
        NativeShare.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        NativeShare.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("[AY_ShareHelper.OnGrantPermissionFailed(req-1), AY_ShareHelper.OnGrantPermissionSuccessed(req-1)]",
                UnityPlayer.sentMessages.toString());

        UnityPlayer.sentMessages.clear();
        // Once the permission is already granted, the request must answer success at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NativeShare.RequestExternalPermission("req-2");
        assertEquals("[AY_ShareHelper.OnGrantPermissionSuccessed(req-2)]", UnityPlayer.sentMessages.toString());
    }

    @Test
    public void shareToAnAppNotInstalledAnswersNegative() {
        // Makes Robolectric fail to start activities that no app resolves, so the Twitter and
        // Facebook targets behave as not installed.
        shadowOf(activity.getApplication()).checkActivities(true);

        NativeShare.ShareWithTwitter("share-3", "tweet", null);
        NativeShare.ShareWithFacebook("share-4", "post", null);

        // Each failed share must answer OnNegative with its own id, in call order.
        assertEquals("[AY_ShareHelper.OnNegative(share-3), AY_ShareHelper.OnNegative(share-4)]",
                UnityPlayer.sentMessages.toString());
    }
}
