// Stand-in for Unity's host player (com.unity3d.player.UnityPlayer), which Unity ships inside each game:
// the game's activity, and the messages the plug-ins send to the game's objects, recorded and logged.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Every message sent to the game, as "object.method(message)", oldest first. */
    public static final List<String> sentMessages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        sentMessages.add(line);
        Log.i("Unity", "UnitySendMessage " + line);
    }
}
