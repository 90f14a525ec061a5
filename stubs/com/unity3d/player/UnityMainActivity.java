// Stand-in for the Unity game's main activity, which a notification opens by name.
package com.unity3d.player;

import android.app.Activity;

public class UnityMainActivity extends Activity {
}
