/*
 * Stand-in for the Unity engine's player view (the engine itself is not part of this project).
 * It is a plain view; each message that the app sends to the game is logged under the tag "Unity",
 * so that tests and the start example can read what the game would receive.
 */
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static final String TAG = "Unity";

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(TAG, object + "." + method + "(" + message + ")");
    }

    public boolean injectEvent(KeyEvent event) {
        Log.i(TAG, "injectEvent(" + event.getKeyCode() + ")");
        return true;
    }
}
