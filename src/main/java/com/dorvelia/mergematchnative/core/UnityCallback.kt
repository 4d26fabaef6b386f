/*
 * Sends async results to Unity: sendSuccess or sendError builds a CallbackMessage, send serializes
 * it to JSON and invokes UnityPlayer.UnitySendMessage through reflection on a fixed receiver
 * object and method. The reflected Method is looked up once on first use and cached. If that
 * lookup fails the cache stays null, and every later send only logs an error. Failures during the
 * reflective call are caught and logged, not thrown to the caller.
 */
package com.dorvelia.mergematchnative.core

import android.util.Log
import com.google.gson.Gson
import java.lang.reflect.Method

/**
 * 通过反射桥接调用 UnityPlayer.UnitySendMessage，将异步结果回传给 Unity。
 * 不编译期依赖 Unity，非 Unity 环境安全运行。
 */
object UnityCallback {

    private const val TAG = "UnityCallback"
    /**
     * UnitySendMessage targets a GameObject and a method by name, so the Unity scene needs these
     * exact names for delivery.
     */
    private const val RECEIVER = "NativeCallbackReceiver"
    private const val METHOD = "OnNativeCallback"

    /**
     * One Gson instance is reused for every message.
     */
    private val gson = Gson()

    /**
     * 缓存的 UnityPlayer.UnitySendMessage(String objectName, String methodName, String message)
     * Method 引用。首次访问时执行反射查找，失败只记录日志。
     */
    private val unitySendMessage: Method? by lazy {
        // The lazy block runs only once, and a null result is kept as well, so a failed lookup is
        // never retried.
        try {
            val clazz = Class.forName("com.unity3d.player.UnityPlayer")
            clazz.getMethod(
                "UnitySendMessage",
                String::class.java,
                String::class.java,
                String::class.java
            )
        } catch (e: Exception) {
            Log.w(TAG, "UnityPlayer not available (not in Unity environment?): ${e.message}")
            null
        }
    }

    /**
     * 发送成功结果到 Unity。
     *
     * @param requestId 请求唯一标识，用于匹配原始请求
     * @param data JSON 格式的成功数据
     */
    fun sendSuccess(requestId: String, data: String) {
        // The error fields are empty strings rather than null, so Gson still writes all five keys.
        val message = CallbackMessage(
            requestId = requestId,
            success = true,
            data = data,
            errorCode = "",
            errorMessage = ""
        )
        send(message)
    }

    /**
     * 发送错误结果到 Unity。
     *
     * @param requestId 请求唯一标识
     * @param errorCode 错误码（如 NOT_INITIALIZED, NETWORK_ERROR 等）
     * @param errorMessage 错误描述信息
     */
    fun sendError(requestId: String, errorCode: String, errorMessage: String) {
        // data is empty here, and success=false tells the two kinds of message apart.
        val message = CallbackMessage(
            requestId = requestId,
            success = false,
            data = "",
            errorCode = errorCode,
            errorMessage = errorMessage
        )
        send(message)
    }

    private fun send(message: CallbackMessage) {
        val json = gson.toJson(message)

        // Only the id, flag and code are logged, not the payload or message text.
        Log.d(TAG, "Sending to Unity: requestId=${message.requestId}, success=${message.success}, errorCode=${message.errorCode}")

        // Reading the delegated property into a local val lets the null check smart-cast it.
        val method = unitySendMessage
        if (method != null) {
            try {
                // UnitySendMessage is static, so the receiver argument is null.
                method.invoke(null, RECEIVER, METHOD, json)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send message to Unity: ${e.message}")
            }
        } else {
            Log.e(TAG, "Cannot send message: UnityPlayer not available")
        }
    }

   /**
    * Gson uses these property names as the JSON keys.
    */
   private data class CallbackMessage(
       val requestId: String,
       val success: Boolean,
       val data: String,
       val errorCode: String,
       val errorMessage: String
   )
}
