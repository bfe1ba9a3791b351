// Stand-in for the Unity engine's player view, which is not rebuilt here. It holds only the
// members that the wallpaper and the screen saver call, and logs each call (tag "UnityPlayer")
// so that a run shows what the services handed the engine. No game runs in it.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    static final String TAG = "UnityPlayer";

    public UnityPlayer(Context context) {
        super(context);
        Log.i(TAG, "create");
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage " + gameObject + " " + method + " " + message);
    }

    public View getView() {
        return this;
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void quit() {
        Log.i(TAG, "quit");
    }

    public void destroy() {
        Log.i(TAG, "destroy");
    }

    public void lowMemory() {
        Log.i(TAG, "lowMemory");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }

    public void configurationChanged(Configuration config) {
        Log.i(TAG, "configurationChanged " + config);
    }

    public boolean injectEvent(MotionEvent event) {
        Log.i(TAG, "injectEvent " + event.getActionMasked());
        return true;
    }

    public boolean displayChanged(int display, Surface surface) {
        Log.i(TAG, "displayChanged " + display + " " + (surface != null));
        return true;
    }
}
