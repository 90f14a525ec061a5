/*
 * Robolectric test that NativeLog's three methods write to the Android log under the given tag at
 * debug, warning and error level.
 */
package com.unity3d.nativelog;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeLogTest {

    @Test
    public void writesEachLevelToTheDeviceLog() {
        NativeLog.Log("game", "started");
        NativeLog.LogWarning("game", "low memory");
        NativeLog.LogError("game", "crashed");

        StringBuilder seen = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
            seen.append(item.type).append(':').append(item.msg).append(' ');
        }
        // Expects the android.util.Log level constants and the messages, in call order, all under
        // the one tag.
        assertEquals(Log.DEBUG + ":started " + Log.WARN + ":low memory " + Log.ERROR + ":crashed ", seen.toString());
    }
}
