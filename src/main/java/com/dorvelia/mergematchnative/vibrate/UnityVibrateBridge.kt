/*
 * Plays short haptic pulses for the game, either through the window decor view's haptic feedback
 * or through a prebuilt one-shot on the system Vibrator, selected by a volatile switch. init must
 * run first to store the vibrator, and setUseOldDevicePath(true) builds the one-shot only once
 * that vibrator exists. Sequences are arrays of absolute millisecond offsets, either stored by id
 * or passed raw. Leading zero offsets fire on the caller's thread and the rest run on one daemon
 * worker. Each new sequence cancels the previous task, so only one plays at a time.
 */
package com.dorvelia.mergematchnative.vibrate

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log
import android.util.SparseArray
import android.view.HapticFeedbackConstants
import android.view.View
import com.dorvelia.mergematchnative.core.UnityActivityResolver
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

object UnityVibrateBridge {
    private const val TAG = "UnityVibrateBridge"

    // Haptic feedback constant: HapticFeedbackConstants.VIRTUAL_KEY = 1.
    // 触觉反馈路径使用 HapticFeedbackConstants.VIRTUAL_KEY 常量（值 1）。
    private const val FEEDBACK_VIRTUAL_KEY = HapticFeedbackConstants.VIRTUAL_KEY
    @Suppress("DEPRECATION")
    private const val HAPTIC_FLAGS = HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
    // One-shot pulse length (ms) for the old-device Vibrator path.
    // 旧设备 Vibrator 路径单脉冲的时长（毫秒）。
    private const val OLD_DEVICE_PULSE_MS = 40L
    // Default amplitude for the old-device one-shot, DEFAULT_AMPLITUDE = -1.
    // 旧设备单脉冲使用的默认幅度值 DEFAULT_AMPLITUDE = -1.
    private const val DEFAULT_AMPLITUDE = VibrationEffect.DEFAULT_AMPLITUDE

    // Background thread for timed follow-up pulses.
    // 用于发送定时跟进脉冲的后台线程。
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "UnityVibrateWorker").apply { isDaemon = true }
    }

    // Sequence registry: seqId (Int) -> absolute ms times.
    // 序列注册表：seqId（整数）-> 绝对毫秒时间。
    private val sequences = SparseArray<IntArray>()

    // Pending sequence task so the next trigger can cancel the previous one.
    // 待执行的序列任务，以便下一个触发可以取消前一个。
    @Volatile private var latest: Future<*>? = null

    // Resolved Vibrator for the old-device path.
    // 为旧设备路径解析出的 Vibrator。
    @Volatile private var vibrator: Vibrator? = null

    // Pulse used by the old-device path (40 ms, DEFAULT_AMPLITUDE).
    // 旧设备路径使用的脉冲（40 毫秒，DEFAULT_AMPLITUDE）。
    private var oneShotEffect: VibrationEffect? = null

    // Path switch: false = decor-view haptic feedback, true = Vibrator one-shot.
    // 路径开关：false = decor view 触觉反馈，true = Vibrator 单脉冲。
    @Volatile private var useOldDevicePath: Boolean = false

    /**
     * Selects the vibration path and prepares the one-shot effect for the old-device path.
     * 选择震动路径，并为旧设备路径准备单脉冲效果。
     */
    @JvmStatic
    fun setUseOldDevicePath(useOld: Boolean): Boolean {
        // Store the requested route first, even when the native vibrator is not available.
        // 先保存请求路径，即使原生震动器当前不可用。
        useOldDevicePath = useOld
        // Returning here leaves any previously built one-shot effect as it was, since the
        // decor-view path never uses it.
        if (!useOld) return true

        // Depends on init having stored the vibrator, so before init this returns false.
        val v = vibrator ?: return false
        if (!v.hasVibrator()) return false
        // VibrationEffect exists only from API 26, so on older releases this route cannot be
        // prepared.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        // One-shot at fixed amplitude DEFAULT_AMPLITUDE = -1 keeps the route level-less.
        // DEFAULT_AMPLITUDE = -1 固定幅度的单脉冲让该路径保持无等级设计。
        oneShotEffect = VibrationEffect.createOneShot(OLD_DEVICE_PULSE_MS, DEFAULT_AMPLITUDE) ?: return false
        return true
    }

    /**
     * Probes haptic feedback through the decor view with HapticFeedbackConstants.
     * 通过 decor view 使用 HapticFeedbackConstants 探测触觉反馈。
     */
    @JvmStatic
    fun probeHaptic(): Boolean {
        // The probe plays one real pulse; it gives false when there is no Activity, window or
        // decor view, or when the view reports that no feedback was performed.
        return resolveDecorView()?.performHapticFeedback(FEEDBACK_VIRTUAL_KEY, HAPTIC_FLAGS) ?: false
    }

    // Resolve the decor view on each call. Returns null when no Activity or window is available.
    // 每次调用都重新解析 decor view。没有 Activity 或窗口时返回 null。
    private fun resolveDecorView(): View? {
        return UnityActivityResolver.getActivity()?.window?.decorView
    }

    // Reports whether the resolved vibrator exists and supports amplitude control.
    // 报告已解析的震动器是否存在并支持幅度控制。
    @JvmStatic
    fun hasAmplitudeControl(): Boolean {
        val v = vibrator ?: return false
        // Both checks must hold, and a vibrator not yet stored by init gives false.
        return v.hasVibrator() && v.hasAmplitudeControl()
    }

    /** Resolves the constants haptic path and system vibrator availability before playback starts. */
    /** 在播放前解析常量触觉路径和系统震动器可用性。 */
    @JvmStatic
    fun init(): Boolean {
        // Resolve the current Unity Activity so both vibration paths target the running game.
        // 解析当前 Unity Activity，使两条震动路径都作用在正在运行的游戏上。
        val activity = UnityActivityResolver.getActivity()
        if (activity == null) {
            Log.w(TAG, "init: activity is null")
            return false
        }
        // Resolve the decor view used for HapticFeedbackConstants playback.
        // 解析供 HapticFeedbackConstants 播放使用的 decor view。
        val hasDecorView = activity.window?.decorView != null
        // Resolve the system vibrator used by the old-device vibration path.
        // 解析供旧设备震动路径使用的系统震动器。
        vibrator = resolveVibrator(activity)
        // Verify that the current device reports vibrator hardware support.
        // 验证当前设备是否报告震动器硬件支持。
        val hasVibrator = vibrator?.hasVibrator() == true
        // A device without a vibrator fails init, even though the decor-view path itself never
        // touches the Vibrator.
        if (!hasVibrator) {
            Log.w(TAG, "init: no vibrator hardware")
            return false
        }
        // Respect the user's system-wide haptic feedback setting.
        // 尊重用户的全局触觉反馈系统设置。
        if (!isSystemHapticEnabled(activity)) {
            Log.w(TAG, "init: system haptic feedback disabled")
            return false
        }
        // Reaching this point, success depends only on whether the window had a decor view at init
        // time; the vibrator stays stored either way.
        return hasDecorView
    }

    private fun isSystemHapticEnabled(activity: Activity): Boolean {
        return try {
            // A missing setting reads as the default 1, meaning enabled; any other stored value,
            // including 0, counts as disabled.
            val enabled = Settings.System.getInt(
                activity.contentResolver,
                Settings.System.HAPTIC_FEEDBACK_ENABLED,
                1
            )
            enabled == 1
        } catch (t: Throwable) {
            Log.w(TAG, "isSystemHapticEnabled failed: ${t.message}")
            // A failed read is treated as enabled, so init does not fail for this reason.
            true
        }
    }

    // Obtain the default system Vibrator. Branch on SDK for API 31.
    // 获取默认系统震动器。根据 API 版本在 API 31 分支。
    private fun resolveVibrator(activity: Activity): Vibrator? {
        return try {
            // From API 31 the Vibrator comes from VibratorManager's default; earlier releases take
            // VIBRATOR_SERVICE directly. A service of the wrong type casts to null instead of
            // throwing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val mgr = activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                mgr?.defaultVibrator
            } else {
                activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        } catch (t: Throwable) {
            Log.w(TAG, "resolveVibrator failed: ${t.message}")
            null
        }
    }

    // Cancel the pending sequence task.
    // 取消待执行的序列任务。
    private fun cancelLatest() {
        // cancel(true) interrupts the worker if it is sleeping, which makes the running Runnable
        // return; a finished or null task is unaffected.
        latest?.cancel(true)
    }

    // Fire a single vibration pulse, dispatching on the old-device switch. Wrapped in try/catch(Throwable)
    // so a failing vibrator or view never throws to the caller.
    // 发送单个震动脉冲，根据旧设备开关进行分发。用 try/catch(Throwable) 包裹，
    // 使震动器或视图的异常不会抛给调用者。
    private fun fire() {
        try {
            if (useOldDevicePath) {
                // Old-device path: plain Vibrator.vibrate(effect), level-less.
                // 旧设备路径：纯 Vibrator.vibrate(effect)，无等级。
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator?.vibrate(oneShotEffect)
                }
            } else {
                // Default path: HapticFeedbackConstants through decor view.
                // 默认路径：通过 decor view 使用 HapticFeedbackConstants。
                resolveDecorView()?.performHapticFeedback(FEEDBACK_VIRTUAL_KEY, HAPTIC_FLAGS)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "fire failed: ${t.message}")
        }
    }

    // Play a predefined sequence by SeqId. Unknown ids are silently ignored.
    // 按 SeqId 播放预定义序列。未知 id 被静默忽略。
    @JvmStatic
    fun playSequence(seqId: Int) {
        // SparseArray.get returns null for an unknown id, which ends the call here.
        val times = sequences.get(seqId) ?: return
        startSequence(times)
    }

    // Register (or replace) a sequence under the given id.
    // 在给定 id 下注册（或替换）一个序列。
    @JvmStatic
    fun registerSequence(seqId: Int, absoluteTimes: IntArray) {
        // put replaces any array registered earlier under the same id.
        sequences.put(seqId, absoluteTimes)
    }

    // Play a one-off sequence of absolute ms times. Not registered in the sequence registry.
    // 播放一次性的绝对毫秒时间序列。不注册在序列注册表中。
    @JvmStatic
    fun playRaw(absoluteTimes: IntArray) {
        startSequence(absoluteTimes)
    }

    // Shared sequence start: zero-delta pulses fire inline (immediately); nonzero deltas are submitted
    // to the background thread without blocking the caller.
    // 共享序列启动：零增量脉冲同步发送（立即）；非零增量提交到后台线程执行，不阻塞调用者。
    private fun startSequence(absoluteTimes: IntArray) {
        // An empty array returns before any cancelling, so a sequence already playing keeps
        // running.
        if (absoluteTimes.isEmpty()) return

        // Single voice: cancel the previous sequence before starting a new one.
        // 单声道：开始新序列前取消前一个。
        cancelLatest()

        var i = 0
        // For [0, 0, 50, 120], two pulses fire here on the caller's thread and i stops at 2.
        while (i < absoluteTimes.size && absoluteTimes[i] == 0) {
            fire()
            i++
        }
        // An all-zero array ends here with no worker task, and latest keeps pointing at the
        // already cancelled previous task.
        if (i >= absoluteTimes.size) return
        val startIdx = i

        latest = executor.submit(Runnable {
            // prev starts at 0 instead of the last inline offset; the two are equal, because every
            // inline offset was 0.
            var prev = 0
            var idx = startIdx
            while (idx < absoluteTimes.size) {
                // Each delta is measured from the previous entry: for [0, 0, 50, 120] the worker
                // sleeps 50 ms and fires, then sleeps 70 ms and fires. Entries that do not
                // increase give a delta of 0 or less and fire without waiting.
                val delta = absoluteTimes[idx] - prev
                if (delta > 0) {
                    // An interrupt from cancelLatest ends the whole sequence, not only this wait,
                    // so no further pulses fire.
                    try { Thread.sleep(delta.toLong()) } catch (e: InterruptedException) { return@Runnable }
                }
                fire()
                prev = absoluteTimes[idx]
                idx++
            }
        })
    }
}
