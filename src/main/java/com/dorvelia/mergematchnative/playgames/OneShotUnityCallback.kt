/*
 * Sends at most one terminal response per request id to Unity. The first success or error call
 * wins a compare-and-set on the shared flag, and every later call is dropped.
 */
package com.dorvelia.mergematchnative.playgames

import com.dorvelia.mergematchnative.core.UnityCallback
import java.util.concurrent.atomic.AtomicBoolean

/** Callback adapter that permits exactly one terminal Unity response per request. */
internal class OneShotUnityCallback(private val requestId: String) {
    private val completed = AtomicBoolean(false)

    /**
     * A serializer that throws a RuntimeException is turned into a PGS_API_ERROR response, so a
     * bad payload still completes the request.
     */
    fun <T> complete(result: Result<T>, serialize: (T) -> String) {
        result.fold(
            onSuccess = { data ->
                try {
                    success(serialize(data))
                } catch (exception: RuntimeException) {
                    error(
                        PgsException(
                            PgsErrorCode.PGS_API_ERROR,
                            "PGS response serialization failed",
                            exception
                        )
                    )
                }
            },
            onFailure = ::error
        )
    }

    fun success(data: String) {
        if (completed.compareAndSet(false, true)) {
            UnityCallback.sendSuccess(requestId, data)
        }
    }

    fun error(throwable: Throwable) {
        if (!completed.compareAndSet(false, true)) return
        // Other throwables are reported with the generic code and message, so their own text never
        // reaches Unity.
        val typed = throwable as? PgsException
        val errorCode = typed?.errorCode ?: PgsErrorCode.PGS_API_ERROR
        val message = typed?.message ?: "PGS request failed"
        UnityCallback.sendError(requestId, errorCode, message)
    }
}
