/*
 * Robolectric test of NativeAudio's load, play and unload cycle. ShadowAssetSoundPool replaces
 * SoundPool's behaviour and records every played sound id.
 */
package com.calsanor.nativeaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAssetSoundPool.class)
public class NativeAudioTest {

    @Test
    public void aLoadedSoundPlaysUntilItIsUnloaded() {
        // played is static and shared between tests, so it is emptied first and every entry
        // checked below comes from this test.
        ShadowAssetSoundPool.played.clear();
        NativeAudio audio = new NativeAudio(Robolectric.buildActivity(UnityMainActivity.class).setup().get());

        int id = audio.LoadSound("AppYeast/NativeAudio/click.wav");
        assertTrue(id > 0);
        // Runs the load-complete notice that the shadow posts to the main looper, so the sound
        // counts as loaded before it is played.
        ShadowLooper.idleMainLooper();
        audio.PlaySound(id, 0.5f);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(id, id), ShadowAssetSoundPool.played);

        audio.UnloadSound(id);
        audio.PlaySound(id);
        ShadowLooper.idleMainLooper();
        // After unloading, PlaySound adds nothing to the recording and logs the not-loaded message
        // instead.
        assertEquals(2, ShadowAssetSoundPool.played.size());
        assertTrue(ShadowLog.getLogsForTag("unity").stream()
                .anyMatch(log -> log.msg.equals("playSound File has not been loaded!")));
        // A missing asset file makes LoadSound return -1 instead of a positive id.
        assertEquals(-1, audio.LoadSound("AppYeast/NativeAudio/missing.wav"));
    }
}
