/*
 * Hosts the Unity player as this activity's content, wrapped in GameViewportHost, with a
 * transparent full-screen overlay on top where a gamepad-driven virtual cursor is drawn. onCreate
 * first picks the graphics API through VulkanDeviceFilter and writes the adjusted command line
 * back into the intent's "unity" extra, then constructs UnityPlayer. Lifecycle callbacks go to
 * both the player and the cursor controller. For input, the controller sees key and generic motion
 * events first and may consume them, and the rest reach UnityPlayer. New intents go to the player
 * and to Firebase's MessageForwardingService.
 */
package com.dorvelia.mergematch;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.firebase.messaging.MessageForwardingService;
import com.dorvelia.mergematchnative.billing.BillingManager;
import com.dorvelia.mergematchnative.input.GamepadVirtualMouseController;
import com.dorvelia.mergematchnative.viewport.GameViewportHost;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity implements IUnityPlayerLifecycleEvents {
    protected UnityPlayer mUnityPlayer;
    private GamepadVirtualMouseController mGamepadVirtualMouseController;
    private FrameLayout mGamepadCursorOverlayHost;
    /**
     * Holds this placeholder until onCreate calls updateUnityCommandLineArguments, then holds the
     * diagnostic line from VulkanDeviceFilter.
     */
    private String mGraphicsApiSelection = "selection_unavailable";

    // Picks the graphics API and returns the adjusted Unity command line
    protected String updateUnityCommandLineArguments(String cmdLine) {
        VulkanDeviceFilter selection = VulkanDeviceFilter.select(this, cmdLine);
        mGraphicsApiSelection = selection.diagnostics;
        return selection.commandLine;
    }

    public String getGraphicsApiSelection() {
        return mGraphicsApiSelection;
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        // The window feature and pixel format are set before any content is added, because
        // requestWindowFeature throws once content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.getWindow().setFormat(PixelFormat.RGBX_8888);

        // Quits any player this instance already holds before a new one is built.
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        super.onCreate(savedInstanceState);

        // The extra may be null when the launching intent has none. VulkanDeviceFilter then
        // returns null, or "-force-vulkan" alone if it forces Vulkan.
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);

        mUnityPlayer = new UnityPlayer(this, this);
        // Obtains the billing manager through its companion getInstance, passing this activity.
        BillingManager.Companion.getInstance(this);
        setContentView(new GameViewportHost(this, mUnityPlayer));
        mUnityPlayer.requestFocus();
        // The overlay takes no clicks, focus or accessibility, so the cursor drawn in it does not
        // intercept input meant for the game. Clipping is off so the cursor can be drawn at the
        // edges. A high elevation and bringToFront keep it above the player view.
        mGamepadCursorOverlayHost = new FrameLayout(this);
        mGamepadCursorOverlayHost.setBackgroundColor(Color.TRANSPARENT);
        mGamepadCursorOverlayHost.setClickable(false);
        mGamepadCursorOverlayHost.setLongClickable(false);
        mGamepadCursorOverlayHost.setFocusable(false);
        mGamepadCursorOverlayHost.setFocusableInTouchMode(false);
        mGamepadCursorOverlayHost.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        mGamepadCursorOverlayHost.setClipChildren(false);
        mGamepadCursorOverlayHost.setClipToPadding(false);
        mGamepadCursorOverlayHost.setElevation(1000.0f);
        // Added after GameViewportHost as a second content view, so it covers the whole window on
        // top of the game.
        addContentView(mGamepadCursorOverlayHost, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mGamepadCursorOverlayHost.bringToFront();
        // The controller gets the player view, the overlay to draw in, and a callback that passes
        // the events it produces to UnityPlayer.injectEvent.
        mGamepadVirtualMouseController = new GamepadVirtualMouseController(
                mUnityPlayer.getView(),
                mGamepadCursorOverlayHost,
                event -> mUnityPlayer.injectEvent(event));
        // Clears the flags that would let this window show over the lock screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    public void onUnityPlayerUnloaded() {
        // When the player unloads, the task is sent to the background; the activity is not
        // finished.
        moveTaskToBack(true);
    }

    @Override
    public void onUnityPlayerQuitted() {
    }

    @Override protected void onNewIntent(Intent intent)
    {
        // Keep the latest intent available to the player and forward it to Firebase messaging.
        setIntent(intent);
        mUnityPlayer.newIntent(intent);

        // Copies the intent's extras and data under the C2DM receive action, so the messaging
        // service gets the same payload.
        Intent forward = new Intent(this, MessageForwardingService.class);
        forward.setAction("com.google.android.c2dm.intent.RECEIVE");
        forward.putExtras(intent);
        forward.setData(intent.getData());
        MessageForwardingService.enqueueWork(this, forward);
    }

    @Override protected void onDestroy ()
    {
        // The controller and overlay are torn down before the player is destroyed. The overlay is
        // detached from its parent and both fields are nulled so neither is reused.
        if (mGamepadVirtualMouseController != null) {
            mGamepadVirtualMouseController.destroy();
            mGamepadVirtualMouseController = null;
        }
        if (mGamepadCursorOverlayHost != null) {
            android.view.ViewParent parent = mGamepadCursorOverlayHost.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mGamepadCursorOverlayHost);
            }
            mGamepadCursorOverlayHost = null;
        }
	    mUnityPlayer.destroy();
	    super.onDestroy();
	}

    @Override protected void onPause()
    {
        // The cursor controller pauses first and the player last; onResume uses the reverse order,
        // player first and controller after.
        if (mGamepadVirtualMouseController != null) {
            mGamepadVirtualMouseController.pause();
        }
        super.onPause();
        mUnityPlayer.pause();
    }
    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
        if (mGamepadVirtualMouseController != null) {
            mGamepadVirtualMouseController.resume();
        }
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the critical trim level is passed to the player as low memory; all other levels are
        // ignored.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // The controller hears about focus changes before the player does.
        if (mGamepadVirtualMouseController != null) {
            mGamepadVirtualMouseController.onWindowFocusChanged(hasFocus);
        }
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    // The gamepad cursor gets the key first; ACTION_MULTIPLE events go straight to UnityPlayer
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (mGamepadVirtualMouseController != null
                && mGamepadVirtualMouseController.handleKeyEvent(event)) {
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        // Other keys take the normal dispatch path, which calls onKeyDown and onKeyUp below, and
        // these inject them into UnityPlayer.
        return super.dispatchKeyEvent(event);
    }
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)          { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)        { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onTouchEvent(MotionEvent event)
    {
        // Consumes every touch that reaches the activity itself and does not forward it to the
        // player.
        return true;
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event)
    {
        // Pointer-class events are reported as handled without being injected. All other sources
        // go to UnityPlayer.
        return event.isFromSource(InputDevice.SOURCE_CLASS_POINTER) || mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mGamepadVirtualMouseController != null) {
            // The controller is told of each touch but cannot consume it here; dispatch always
            // continues normally.
            mGamepadVirtualMouseController.notifyExternalPointerEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (mGamepadVirtualMouseController != null) {
            // The controller may consume the event. If it does not, the event is reported to it as
            // outside pointer input and then dispatched normally.
            if (mGamepadVirtualMouseController.handleGenericMotionEvent(event)) {
                return true;
            }
            mGamepadVirtualMouseController.notifyExternalPointerEvent(event);
        }
        return super.dispatchGenericMotionEvent(event);
    }
    
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override protected void onPostResume(){
        super.onPostResume();
    }
    /**
     * Asks for 60 Hz output. From API 30 it registers a callback on the first child of the Unity
     * view, which must be a SurfaceView or the cast throws, and sets the rate only when the
     * surface is later created or changed. Below API 30 it picks a 60 Hz display mode for the
     * window.
     */
    protected void SetRefreshRateTo60() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)  // Android 11 or higher
        {
            // Find the view for Unity's content.
            FrameLayout unityLayout = (FrameLayout)mUnityPlayer.getView();
            SurfaceView surfaceView = (SurfaceView)unityLayout.getChildAt(0);
            if (surfaceView != null)
            {
                SurfaceHolder holder = surfaceView.getHolder();
                holder.addCallback(new SurfaceHolder.Callback()
                {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder)
                    {
                        // CHANGE_FRAME_RATE_ALWAYS lets the switch happen even when it is not
                        // seamless, unlike the only-if-seamless strategy used in Platform.
                        holder.getSurface().setFrameRate(60f, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT, Surface.CHANGE_FRAME_RATE_ALWAYS);
                    }
                    
                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
                    {
                        holder.getSurface().setFrameRate(60f, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT, Surface.CHANGE_FRAME_RATE_ALWAYS);
                    }
                    
                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder)
                    {
                    
                    }
                });
            }
            
            
        }
        else
        {
            // Get your activity's display.
            Display display = this.getWindowManager().getDefaultDisplay();
            // The current rate is compared with 60 exactly, so a 59.94 Hz mode counts as not 60.
            // In the loop, (int) truncates, so 60.0 matches and 59.94 does not. With modes of 60
            // and 90 Hz at the same width, the 60 Hz mode's ID is chosen; when several modes
            // match, the last one wins.
            Display.Mode mode = display.getMode();
            // Only change the mode if the display isn't already at 60Hz.
            if (mode.getRefreshRate() != 60)
            {
                // Get your activity's window.
                Window window = this.getWindow();
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                
                // Stays 0 if no matching display mode is found.
                int chosenModeId = 0;
                // Loop through all supported display modes.
                for (Display.Mode supportedMode : display.getSupportedModes())
                {
                    // Pick a 60Hz mode with the same physical width as the current mode.
                    if (60 == (int)supportedMode.getRefreshRate()
                            && supportedMode.getPhysicalWidth() == mode.getPhysicalWidth())
                    {
                        chosenModeId = supportedMode.getModeId();
                    }
                }
                // Check if a suitable new display mode has been found.
                if (chosenModeId > 0)
                {
                    // Set the window's preferred display mode to the new display mode.
                    layoutParams.preferredDisplayModeId = chosenModeId;
                    window.setAttributes(layoutParams);
                }
            }
        }
    }
}
