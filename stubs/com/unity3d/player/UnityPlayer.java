/*
 * Stand-in for the Unity engine's player (the engine is not rebuilt here). It is a FrameLayout
 * whose first child is the render SurfaceView, keeps every message sent to the game, every
 * injected input event and every lifecycle call, so that the hosting code can be seen at work.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";

    public static Activity currentActivity;
    /** Every UnitySendMessage call as {gameObject, method, message}, in order. */
    public static final List<String[]> sentMessages = new ArrayList<>();

    /** Lifecycle calls by name, such as "pause" or "windowFocusChanged:true". */
    public final List<String> calls = new ArrayList<>();
    /** Copies of the events given to injectEvent. */
    public final List<InputEvent> injectedEvents = new ArrayList<>();
    public Intent lastIntent;

    private final IUnityPlayerLifecycleEvents lifecycleEvents;

    public UnityPlayer(Activity activity, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(activity);
        currentActivity = activity;
        this.lifecycleEvents = lifecycleEvents;
        addView(new SurfaceView(activity));
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + ": " + message);
        sentMessages.add(new String[] {gameObject, method, message});
    }

    public View getView() {
        return this;
    }

    public boolean injectEvent(InputEvent event) {
        // The caller may recycle its event, so a copy is kept.
        injectedEvents.add(event instanceof MotionEvent
                ? MotionEvent.obtain((MotionEvent) event) : new KeyEvent((KeyEvent) event));
        return true;
    }

    public void pause() {
        calls.add("pause");
    }

    public void resume() {
        calls.add("resume");
    }

    public void lowMemory() {
        calls.add("lowMemory");
    }

    public void configurationChanged(Configuration configuration) {
        calls.add("configurationChanged");
    }

    public void windowFocusChanged(boolean hasFocus) {
        calls.add("windowFocusChanged:" + hasFocus);
    }

    public void newIntent(Intent intent) {
        lastIntent = intent;
        calls.add("newIntent");
    }

    public void quit() {
        calls.add("quit");
        lifecycleEvents.onUnityPlayerQuitted();
    }

    public void destroy() {
        calls.add("destroy");
    }
}
