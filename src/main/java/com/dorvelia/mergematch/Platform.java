/*
 * Gives native game code access to Android device services through a single Activity: notification
 * permission state, clipboard, device ID, locale country code, a file check and a display
 * frame-rate lock. getInstance creates the one shared instance on its first call, and every call
 * after that returns it, so all methods use the activity from that first call. InitCallBake only
 * stores the listener in the public callBake field. disableAdaptiveRefreshRate posts its work to
 * the UI thread and passes it to setSurfaceFrameRate, which finds the window's SurfaceView through
 * findSurfaceView and caches it in mSurfaceView.
 */
package com.dorvelia.mergematch;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Locale;

public class Platform {
    /**
     * Set once by the first getInstance call and never cleared or replaced afterwards.
     */
    private static Platform mPlatform;
    private static String TAG = "Platform";
    private Activity mActivity;
    public javaSDKCallbackListener callBake;
    /**
     * Stays null until a lookup succeeds, so each call before then searches the view tree again;
     * after that the cached view is reused without checking it.
     */
    private SurfaceView mSurfaceView;

    private Platform(Activity activity) {
        Log.d(TAG, "Platform ctor begin");
        this.mActivity = activity;
        Log.d(TAG, "Platform ctor successed");
    }

    /**
     * Only the activity passed on the first call is kept; the argument of every later call is
     * ignored and the existing instance is returned.
     */
    public static Platform getInstance(Activity activity) {
        Log.d(TAG, "Platform getInstance begin");
        if (mPlatform == null) {
            mPlatform = new Platform(activity);
        }
        Log.d(TAG, "Platform getInstance successed");
        return mPlatform;
    }

    public void InitCallBake(javaSDKCallbackListener call) {
        callBake = call;
    }

    /**
     * Returns 1 when the app may post notifications and 0 otherwise. From API 26 it asks
     * NotificationManager directly; below that it reads the app-op state through reflection.
     */
    public int isNotificationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            boolean isOpened = notificationManager.areNotificationsEnabled();
            return isOpened ? 1 : 0;
        } else {
            AppOpsManager mAppOps = (AppOpsManager) this.mActivity.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = this.mActivity.getApplicationInfo();
            String pkg = this.mActivity.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            Class appOpsClass = null;
            // Starting at -1 means any reflection failure leaves value different from
            // MODE_ALLOWED, so the method reports 0 instead of throwing.
            int value = -1;
            try {
                appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
                // The op code is a static field, so the object passed to get is ignored; it is
                // read at runtime rather than written into the code.
                int opPostNotification = (int) opPostNotificationValue.get(Integer.class);
                value = (int) checkOpNoThrowMethod.invoke(mAppOps, opPostNotification, uid, pkg);
            } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException e) {
                e.printStackTrace();
            }
            return (value == AppOpsManager.MODE_ALLOWED) ? 1 : 0;
        }
    }

    /**
     * Puts the text on the clipboard as a plain-text clip under the label "Label", then returns
     * the same text unchanged to the caller.
     */
    public String onClickCopy(String text) {
        ClipboardManager cm = (ClipboardManager) this.mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("Label", text));

        return text;
    }

    public String getAndroidIDFromLocal() {
        return Settings.Secure.getString(this.mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads the country of the first locale in the activity's configuration. Only an exactly
     * two-character value is kept, uppercased, e.g. "us" gives "US", while an empty country or a
     * three-character region such as "419" gives "".
     */
    public String getCountryCodeFromLocal() {
        String countryCodeFromLocal = "";
        Locale locale = this.mActivity.getResources().getConfiguration().getLocales().get(0);

        countryCodeFromLocal = locale.getCountry();

        if (countryCodeFromLocal != null && countryCodeFromLocal.length() == 2) {
            countryCodeFromLocal = countryCodeFromLocal.toUpperCase();
        } else {
            countryCodeFromLocal = "";
        }

        return countryCodeFromLocal;
    }

    /**
     * Computes the same result as getCountryCodeFromLocal from the same first locale.
     */
    public String getDeviceCountryCode() {
        Locale locale = this.mActivity.getResources().getConfiguration().getLocales().get(0);

        String deviceCountryCode = locale.getCountry();
        if (deviceCountryCode != null && deviceCountryCode.length() == 2) {
            deviceCountryCode = deviceCountryCode.toUpperCase();
        } else {
            deviceCountryCode = "";
        }

        return deviceCountryCode;
    }

    /**
     * Digests the text's bytes in the platform default charset and returns lowercase hex with two
     * digits per byte, 32 characters for MD5. Returns "" if the digest cannot be computed.
     */
    private String getMD5(String text) {
        byte[] data = null;
        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            data = algorithm.digest(text.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking maps the signed byte to 0..255. Values below 0x10 get a leading zero, e.g.
            // 0x0a becomes "0a" and not "a", so every byte fills two characters.
            int posB = b & 0xff;
            if (posB < 0x10) sb.append("0");
            sb.append(Integer.toHexString(posB));
        }
        return sb.toString();
    }

    /**
     * Reports only whether a file exists at this fixed path, and logs the result.
     */
    public boolean checkNemuinitExists() {
        String path = "/system/bin/nemuinit";
        File file = new File(path);
        boolean exists = file.exists();
        Log.d(TAG, "checkNemuinitExists: " + exists);
        return exists;
    }
    
    /**
     * 禁用系统自适应刷新率
     * 在游戏中调用，可让屏幕以固定帧率运行，消除帧率感知性变化
     * 仅在 Android 15.0+ (API 35+) 生效，低版本直接跳过
     * @param frame 目标帧率（如 60）
     */
    public void disableAdaptiveRefreshRate(int frame) {
        Log.d(TAG, "disableAdaptiveRefreshRate called, frame: " + frame + ", SDK_INT: " + Build.VERSION.SDK_INT);
        
        // Below API 35 nothing is changed. The window call made in the lambda exists only from
        // that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) { // Android 15.0
            Log.d(TAG, "disableAdaptiveRefreshRate skip: SDK_INT < VANILLA_ICE_CREAM");
            return;
        }
        
        // Window and view-tree access is posted to the UI thread, so this method returns before
        // the work runs, and failures there are only logged.
        this.mActivity.runOnUiThread(() -> {
            try {
                // 设置 Window 级别禁用自适应刷新率（Android 15+）
                // isFrameRatePowerSavingsBalanced=false 禁用系统智能刷新率调整
                this.mActivity.getWindow().setFrameRatePowerSavingsBalanced(false);
                Log.d(TAG, "disableAdaptiveRefreshRate: Window ARR disabled");
                
                // 通过 Surface 设置固定帧率
                setSurfaceFrameRate(frame);
            } catch (Exception e) {
                Log.e(TAG, "disableAdaptiveRefreshRate error: " + e.getMessage());
            }
        });
    }
    
    /**
     * 通过 Surface 直接设置帧率
     * 使用 CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS，仅在可无缝切换时生效
     * @param frameRate 目标帧率
     */
    private void setSurfaceFrameRate(float frameRate) {
        try {
            if (mSurfaceView == null) {
                mSurfaceView = findSurfaceView(this.mActivity.getWindow().getDecorView());
            }
            if (mSurfaceView != null) {
                Surface surface = mSurfaceView.getHolder().getSurface();
                if (surface != null && surface.isValid()) {
                    // setFrameRate(frameRate, compatibility, changeFrameRateStrategy)
                    // compatibility: FRAME_RATE_COMPATIBILITY_DEFAULT = 0
                    // changeFrameRateStrategy: CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS = 0 (仅无缝切换)
                    surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT, Surface.CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS);
                    Log.d(TAG, "setSurfaceFrameRate: " + frameRate + " fps");
                } else {
                    Log.w(TAG, "setSurfaceFrameRate: Surface is null or invalid");
                }
            } else {
                Log.w(TAG, "setSurfaceFrameRate: SurfaceView not found");
            }
        } catch (Exception e) {
            Log.e(TAG, "setSurfaceFrameRate error: " + e.getMessage());
        }
    }
    
    /**
     * 递归查找 SurfaceView（Unity 的渲染表面）
     */
    private SurfaceView findSurfaceView(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                SurfaceView result = findSurfaceView(child);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }
}
