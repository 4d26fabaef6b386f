/*
 * Lets Unity code start Play Games requests and get their results back as JSON. Each request
 * method makes a OneShotUnityCallback for the caller's requestId, finds the current Activity and
 * gets the PlayGamesManager from the application context. It then passes the manager's result and
 * a serializer to the callback. A missing Activity or a thrown exception reaches that same
 * callback as an error. The three query methods answer at once through getInstanceOrNull and need
 * no Activity.
 */
package com.dorvelia.mergematchnative.playgames

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.dorvelia.mergematchnative.core.UnityActivityResolver
import com.dorvelia.mergematchnative.playgames.model.PgsGameStatsEvent

/**
 * Unity-facing adapter for Google Play Games services.
 *
 * Each request reports its outcome through a one-shot callback keyed by the
 * requestId assigned on the Unity side.
 */
object UnityPlayGamesBridge {
    /**
     * One instance both serializes results and parses incoming event JSON.
     */
    private val gson = Gson()

    @JvmStatic
    fun checkAuthentication(requestId: String) {
        // The callback is made first, so a missing Activity or any exception still reaches Unity
        // under this requestId.
        val callback = OneShotUnityCallback(requestId)
        try {
            val activity = UnityActivityResolver.getActivity()
            if (activity == null) {
                callback.error(PgsException("ACTIVITY_UNAVAILABLE", "Current Activity is unavailable for PGS request"))
                return
            }
            // If the result lambda runs after this method returns, exceptions thrown inside it are
            // not caught by this try.
            PlayGamesManager.getInstance(activity.applicationContext).checkAuthentication { result ->
                callback.complete(result) { gson.toJson(it) }
            }
        } catch (exception: Exception) {
            callback.error(exception)
        }
    }

    @JvmStatic
    fun manualAuthenticate(requestId: String) {
        val callback = OneShotUnityCallback(requestId)
        try {
            val activity = UnityActivityResolver.getActivity()
            if (activity == null) {
                callback.error(PgsException("ACTIVITY_UNAVAILABLE", "Current Activity is unavailable for PGS request"))
                return
            }
            PlayGamesManager.getInstance(activity.applicationContext).manualAuthenticate { result ->
                callback.complete(result) { gson.toJson(it) }
            }
        } catch (exception: Exception) {
            callback.error(exception)
        }
    }

    @JvmStatic
    fun isAuthenticated(): Boolean = PlayGamesManager.getInstanceOrNull()?.isAuthenticated() == true

    @JvmStatic
    fun getAuthenticationState(): String =
        PlayGamesManager.getInstanceOrNull()?.authenticationState?.name ?: "UNKNOWN"

    @JvmStatic
    fun getCachedPlayerInfo(): String =
        gson.toJson(PlayGamesManager.getInstanceOrNull()?.getCachedPlayer())

    @JvmStatic
    fun showAchievements(requestId: String) {
        val callback = OneShotUnityCallback(requestId)
        try {
            val activity = UnityActivityResolver.getActivity()
            if (activity == null) {
                callback.error(PgsException("ACTIVITY_UNAVAILABLE", "Current Activity is unavailable for PGS request"))
                return
            }
            // The serializer ignores the result and always sends an empty JSON object.
            PlayGamesManager.getInstance(activity.applicationContext).showAchievements { result ->
                callback.complete(result) { "{}" }
            }
        } catch (exception: Exception) {
            callback.error(exception)
        }
    }

    @JvmStatic
    fun unlockAchievement(requestId: String, achievementId: String) {
        // The manager returns the result directly, so the callback completes before this method
        // returns.
        withManager(requestId) { callback, manager ->
            val result = manager.unlockAchievement(achievementId)
            callback.complete(result) { gson.toJson(it) }
        }
    }

    @JvmStatic
    fun setAchievementSteps(requestId: String, achievementId: String, steps: Int) {
        withManager(requestId) { callback, manager ->
            val result = manager.setAchievementSteps(achievementId, steps)
            callback.complete(result) { gson.toJson(it) }
        }
    }

    @JvmStatic
    fun recordGameStatsEvent(requestId: String, eventJson: String) =
        withManager(requestId) { callback, manager ->
            val parsed = parseEvent(eventJson)
            val error = parsed.exceptionOrNull()
            // On a parse failure the manager is not called, and Unity gets the INVALID_ARGUMENT
            // error.
            if (error == null) {
                callback.complete(manager.recordGameStatsEvent(parsed.getOrThrow())) { gson.toJson(it) }
            } else {
                callback.error(error)
            }
        }

    @JvmStatic
    fun recordGameStatsEvents(requestId: String, eventsJson: String) {
        withManager(requestId) { callback, manager ->
            val parsed = parseEvents(eventsJson)
            val error = parsed.exceptionOrNull()
            if (error == null) {
                callback.complete(manager.recordGameStatsEvents(parsed.getOrThrow())) { gson.toJson(it) }
            } else {
                callback.error(error)
            }
        }
    }

    @JvmStatic
    fun requestGameStatsUpload(requestId: String) = withManager(requestId) { callback, manager ->
        callback.complete(manager.requestGameStatsUpload()) { gson.toJson(it) }
    }

    @JvmStatic
    fun requestServerAuthCode(requestId: String) = withManager(requestId) { callback, manager ->
        manager.requestServerAuthCode { result -> callback.complete(result) { gson.toJson(it) } }
    }

    /**
     * Because the function is inline, the block runs inside this try, and anything it throws
     * before returning becomes an error for the same requestId.
     */
    private inline fun withManager(
        requestId: String,
        block: (OneShotUnityCallback, PlayGamesManager) -> Unit
    ) {
        val callback = OneShotUnityCallback(requestId)
        try {
            val activity = UnityActivityResolver.getActivity()
            if (activity == null) {
                callback.error(PgsException("ACTIVITY_UNAVAILABLE", "Current Activity is unavailable for PGS request"))
                return
            }
            block(callback, PlayGamesManager.getInstance(activity.applicationContext))
        } catch (exception: Exception) {
            callback.error(exception)
        }
    }

    private fun parseEvents(eventsJson: String): Result<List<PgsGameStatsEvent>> {
        return try {
            // Gson returns null for empty input, and the elvis turns that into a failure with no
            // cause.
            val events = gson.fromJson(eventsJson, Array<PgsGameStatsEvent>::class.java)
                ?.toList()
                ?: return Result.failure(invalidJson())
            Result.success(events)
        } catch (exception: JsonParseException) {
            Result.failure(invalidJson(exception))
        } catch (exception: RuntimeException) {
            Result.failure(invalidJson(exception))
        }
    }

    private fun parseEvent(eventJson: String): Result<PgsGameStatsEvent> {
        return try {
            val event = gson.fromJson(eventJson, PgsGameStatsEvent::class.java)
                ?: return Result.failure(invalidJson())
            Result.success(event)
        } catch (exception: JsonParseException) {
            Result.failure(invalidJson(exception))
        } catch (exception: RuntimeException) {
            Result.failure(invalidJson(exception))
        }
    }

    /**
     * The cause is null only when Gson returned null instead of throwing.
     */
    private fun invalidJson(cause: Throwable? = null): PgsException =
        PgsException(
            "INVALID_ARGUMENT",
            "Invalid PGS Game Stats JSON",
            cause
        )

}
