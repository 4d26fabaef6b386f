/*
 * Wraps the Play Games Services SDK in a process-wide singleton that signs the player in, fetches
 * a server auth code, unlocks and shows achievements, and records or uploads Game Stats events.
 * Every public entry first calls initialize, which validates the project ID and initializes the
 * SDK once, then caches that outcome. Authentication requests are merged: callbacks queue under
 * one lock, only one SDK sign-in operation runs at a time, and finishAuthentication drains the
 * queues, updates authenticationState and cachedPlayer, and may chain a manual sign-in after a
 * failed check. SDK results reach callbacks through dispatch on the main thread, while early
 * failures call the callback directly on the caller's thread; achievement and Game Stats calls
 * return a Result synchronously and need both an authenticated state and a current Activity from
 * UnityActivityResolver.
 */
package com.dorvelia.mergematchnative.playgames

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.PlayGamesSdk
import com.google.android.gms.games.playergameevent.PlayerGameEvent
import com.dorvelia.mergematchnative.R
import com.dorvelia.mergematchnative.core.UnityActivityResolver
import com.dorvelia.mergematchnative.playgames.model.PgsAcceptedResult
import com.dorvelia.mergematchnative.playgames.model.PgsAuthenticationResult
import com.dorvelia.mergematchnative.playgames.model.PgsGameStatsEvent
import com.dorvelia.mergematchnative.playgames.model.PgsPlayerInfo
import com.dorvelia.mergematchnative.playgames.model.PgsServerAuthCodeResult
import com.dorvelia.mergematchnative.playgames.model.PgsUploadRequestedResult

/**
 * PGS native bridge facade.
 *
 * Results coming back from the Play Games SDK are delivered to callbacks on the
 * Android main thread.
 */
class PlayGamesManager private constructor(private val appContext: Context) {

    /**
     * Used only by runOnMain, to post work to the main looper when the caller is on another
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val eventMapper = PlayerGameEventMapper()

    /**
     * Null until the first initialize; after that the same Result is returned for the life of this
     * instance, so a failed initialization is never retried.
     */
    private var initializationResult: Result<Unit>? = null

    /**
     * Guards initializationResult, authenticationOperation, manualRequestedAfterCheck, both
     * callback lists and every write to authenticationState.
     */
    private val lock = Any()

    /**
     * Volatile so that isAuthenticated can read it without the lock; all writes happen inside
     * synchronized(lock).
     */
    @Volatile
    var authenticationState = PgsAuthenticationState.UNKNOWN
        private set

    /**
     * Null when idle and non-null while an SDK sign-in operation is in flight, which limits the
     * manager to one such operation at a time.
     */
    private var authenticationOperation: AuthenticationOperation? = null

    /**
     * Set when manualAuthenticate arrives during a CHECK; finishAuthentication reads it to decide
     * whether a MANUAL sign-in must follow a check that did not authenticate.
     */
    private var manualRequestedAfterCheck = false

    /**
     * Callers of checkAuthentication waiting for the running operation; they all receive that
     * operation's result, whether it is a CHECK or a MANUAL.
     */
    private val checkCallbacks = ArrayList<(Result<PgsAuthenticationResult>) -> Unit>()

    /**
     * Callers of manualAuthenticate waiting for the current operation. They may outlive a CHECK,
     * as decided in finishAuthentication.
     */
    private val manualCallbacks = ArrayList<(Result<PgsAuthenticationResult>) -> Unit>()

    /**
     * Set only when an operation finishes authenticated and cleared otherwise; it can still be
     * null while authenticated if loading the player failed.
     */
    @Volatile
    private var cachedPlayer: PgsPlayerInfo? = null

    private enum class AuthenticationOperation {
        CHECK,
        MANUAL
    }

    /**
     * Trimmed, and it must consist of digits only, as checked by validateProjectId during
     * initialize.
     */
    private val projectId = appContext
        .getString(R.string.game_services_project_id)
        .trim()

    /**
     * An empty value means it is not configured. It is validated only when a server auth code is
     * requested, so other features still work without it.
     */
    private val gameServerWebClientId = appContext
        .getString(R.string.pgs_game_server_web_client_id)
        .trim()

    fun getCachedPlayer(): PgsPlayerInfo? {
        return cachedPlayer
    }

    fun isAuthenticated(): Boolean {
        return PgsAuthenticationState.AUTHENTICATED == authenticationState
    }

    fun initialize(): Result<Unit> {
        // The lock makes concurrent first calls run PlayGamesSdk.initialize only once; later calls
        // return the cached result.
        synchronized(lock) {
            initializationResult?.let { return it }

            // A project-ID failure becomes the result and skips SDK initialization entirely;
            // otherwise SDK exceptions are mapped to PgsException.
            val result = validateProjectId()
                .exceptionOrNull()
                ?.let { Result.failure<Unit>(it) }
                ?: try {
                    PlayGamesSdk.initialize(appContext)
                    Result.success(Unit)
                } catch (exception: Exception) {
                    Result.failure(mapException(exception))
                }
            initializationResult = result
            return result
        }
    }

    fun checkAuthentication(callback: (Result<PgsAuthenticationResult>) -> Unit) {
        initialize().exceptionOrNull()?.let {
            callback(Result.failure(it))
            return
        }

        val shouldStart = synchronized(lock) {
            // The callback is queued before the decision, so a caller that joins a running
            // operation gets that operation's result instead of starting a second one.
            checkCallbacks.add(callback)
            when (authenticationOperation) {
                null -> {
                    authenticationOperation = AuthenticationOperation.CHECK
                    authenticationState = PgsAuthenticationState.CHECKING
                    true
                }
                AuthenticationOperation.CHECK,
                AuthenticationOperation.MANUAL -> false
            }
        }

        // The operation starts outside the lock, so SDK calls and any callback that fires
        // immediately on the main thread run without holding it.
        if (shouldStart) {
            startAuthentication(AuthenticationOperation.CHECK)
        }
    }

    /**
     * May launch PGS account selection or the account picker UI.
     */
    fun manualAuthenticate(callback: (Result<PgsAuthenticationResult>) -> Unit) {
        initialize().exceptionOrNull()?.let {
            callback(Result.failure(it))
            return
        }

        val shouldStart = synchronized(lock) {
            manualCallbacks.add(callback)
            when (authenticationOperation) {
                null -> {
                    authenticationOperation = AuthenticationOperation.MANUAL
                    authenticationState = PgsAuthenticationState.CHECKING
                    true
                }
                // A CHECK in flight is not interrupted; the flag makes finishAuthentication start
                // a MANUAL sign-in afterward if the check does not authenticate.
                AuthenticationOperation.CHECK -> {
                    manualRequestedAfterCheck = true
                    false
                }
                AuthenticationOperation.MANUAL -> false
            }
        }

        if (shouldStart) {
            startAuthentication(AuthenticationOperation.MANUAL)
        }
    }

    fun requestServerAuthCode(callback: (Result<PgsServerAuthCodeResult>) -> Unit) {
        initialize().exceptionOrNull()?.let {
            callback(Result.failure(it))
            return
        }
        // A server auth code is requested only after a successful sign-in; the cached state is
        // checked, not the SDK's current status.
        if (!isAuthenticated()) {
            callback(Result.failure(notAuthenticated()))
            return
        }

        val webClientId = requireGameServerWebClientId().getOrElse {
            callback(Result.failure(it))
            return
        }
        // The SDK path turns a null code into an empty string, so the blank check below rejects
        // both null and whitespace-only codes as PGS_API_ERROR.
        requestServerAuthCodeFromSdk(webClientId) { result ->
            val mapped = result.fold(
                onSuccess = { code ->
                    if (code.isBlank()) {
                        Result.failure(PgsException(
                            "PGS_API_ERROR",
                            "PGS returned an empty server auth code"
                        ))
                    } else {
                        Result.success(PgsServerAuthCodeResult(code))
                    }
                },
                onFailure = { Result.failure(it) }
            )
            callback(mapped)
        }
    }

    fun unlockAchievement(achievementId: String): Result<PgsAcceptedResult> {
        // Arguments are checked before initialization and authentication, so a blank ID is
        // reported as INVALID_ARGUMENT even when PGS is unavailable.
        if (achievementId.isBlank()) {
            return invalidArgument("Achievement ID is empty")
        }
        // Success means only that unlock returned without throwing on the current Activity; the
        // completion of the unlock is not observed here.
        return runAuthenticated {
            withActivitySync { activity ->
                PlayGames.getAchievementsClient(activity).unlock(achievementId)
            }.map { PgsAcceptedResult() }
        }
    }

    fun setAchievementSteps(achievementId: String, steps: Int): Result<PgsAcceptedResult> {
        if (achievementId.isBlank()) {
            return invalidArgument("Achievement ID is empty")
        }
        // Zero or negative counts are rejected here, so the SDK only ever receives positive step
        // counts.
        if (steps <= 0) {
            return invalidArgument("Achievement steps must be greater than zero")
        }

        return runAuthenticated {
            withActivitySync { activity ->
                PlayGames.getAchievementsClient(activity).setSteps(achievementId, steps)
            }.map { PgsAcceptedResult() }
        }
    }

    fun showAchievements(callback: (Result<Unit>) -> Unit) {
        initialize().exceptionOrNull()?.let {
            callback(Result.failure(it))
            return
        }
        // Failures before the SDK is reached are delivered synchronously on the caller's thread
        // rather than through dispatch.
        if (!isAuthenticated()) {
            callback(Result.failure(notAuthenticated()))
            return
        }
        showAchievementsFromSdk(callback)
    }

    /** Forwards a Game Stats event to the local Play Games SDK without requesting upload. */
    fun recordGameStatsEvent(event: PgsGameStatsEvent): Result<PgsAcceptedResult> {
        return runAuthenticated {
            // A validation failure from eventMapper is returned unchanged and nothing is sent to
            // the SDK.
            eventMapper.validate(event).fold(
                onSuccess = { validatedEvent ->
                    val sdkEvent = eventMapper.toSdkEvent(validatedEvent)

                    recordGameStatsEventWithSdk(sdkEvent).map { PgsAcceptedResult() }
                },
                onFailure = { Result.failure(it) }
            )
        }
    }

    /** Forwards the whole batch to local Play Games SDK without requesting upload. */
    fun recordGameStatsEvents(events: List<PgsGameStatsEvent>): Result<PgsAcceptedResult> {
        if (events.isEmpty()) {
            return invalidArgument("Game Stats event batch is empty")
        }

        return runAuthenticated {
            val validatedEvents = mutableListOf<ValidatedGameStatsEvent>()
            // Validation is all-or-nothing: the first invalid event returns its failure from the
            // runAuthenticated lambda before any event in the batch is recorded.
            for (event in events) {
                eventMapper.validate(event).fold(
                    onSuccess = { validatedEvent -> validatedEvents.add(validatedEvent) },
                    onFailure = { return@runAuthenticated Result.failure(it) }
                )
            }

            val sdkEvents = validatedEvents.map { eventMapper.toSdkEvent(it) }

            // The whole batch goes to a single recordEvents call, so one accepted result covers
            // every event in the batch.
            recordGameStatsEventsWithSdk(sdkEvents).map { PgsAcceptedResult() }
        }
    }

    /** Requests upload of the local GameStats event cache only. */
    fun requestGameStatsUpload(): Result<PgsUploadRequestedResult> {
        return runAuthenticated {
            requestGameStatsUploadFromSdk().map { PgsUploadRequestedResult() }
        }
    }

    private fun startAuthentication(operation: AuthenticationOperation) {
        // Translates the SDK's boolean into a PgsAuthenticationResult. When authenticated, the
        // player is loaded first, but a failed player load still finishes as AUTHENTICATED with a
        // null player.
        val callback: (Result<Boolean>) -> Unit = { result ->
            result.fold(
                onSuccess = { authenticated ->
                    if (authenticated) {
                        loadCurrentPlayer { playerResult ->
                            finishAuthentication(
                                operation,
                                Result.success(PgsAuthenticationResult(
                                    "AUTHENTICATED",
                                    true,
                                    playerResult.getOrNull()
                                ))
                            )
                        }
                    } else {
                        finishAuthentication(
                            operation,
                            Result.success(PgsAuthenticationResult(
                                "UNAUTHENTICATED",
                                false,
                                null
                            ))
                        )
                    }
                },
                onFailure = { finishAuthentication(operation, Result.failure(it)) }
            )
        }

        // CHECK only asks whether the player is already signed in; MANUAL calls signIn, which may
        // show UI.
        when (operation) {
            AuthenticationOperation.CHECK -> checkSdkAuthentication(callback)
            AuthenticationOperation.MANUAL -> manualSdkAuthentication(callback)
        }
    }

    private fun finishAuthentication(
        operation: AuthenticationOperation,
        result: Result<PgsAuthenticationResult>
    ) {
        // Callbacks are collected under the lock and run after it is released, so a callback can
        // call back into the manager, for example to start a new sign-in, once the operation has
        // already been cleared.
        val callbacks = mutableListOf<(Result<PgsAuthenticationResult>) -> Unit>()
        var startPendingManual = false

        synchronized(lock) {
            // A failure result has no state, so it is treated the same as UNAUTHENTICATED and
            // clears cachedPlayer.
            val state = result.getOrNull()
            if (state?.authenticated == true) {
                authenticationState = PgsAuthenticationState.AUTHENTICATED
                cachedPlayer = state.player
            } else {
                authenticationState = PgsAuthenticationState.UNAUTHENTICATED
                cachedPlayer = null
            }

            when (operation) {
                AuthenticationOperation.CHECK -> {
                    callbacks.addAll(checkCallbacks)
                    checkCallbacks.clear()
                    // Trace: a CHECK returns UNAUTHENTICATED while a manual request is waiting.
                    // Check callbacks get that result, manual callbacks stay queued, the state
                    // returns to CHECKING and a MANUAL sign-in starts. If the check authenticated
                    // instead, the manual callbacks receive that success.
                    if (manualRequestedAfterCheck && state?.authenticated != true) {
                        manualRequestedAfterCheck = false
                        authenticationOperation = AuthenticationOperation.MANUAL
                        authenticationState = PgsAuthenticationState.CHECKING
                        startPendingManual = true
                    } else {
                        callbacks.addAll(manualCallbacks)
                        manualCallbacks.clear()
                        manualRequestedAfterCheck = false
                        authenticationOperation = null
                    }
                }
                AuthenticationOperation.MANUAL -> {
                    // A MANUAL result also answers check callbacks that queued while it was
                    // running.
                    callbacks.addAll(checkCallbacks)
                    callbacks.addAll(manualCallbacks)
                    checkCallbacks.clear()
                    manualCallbacks.clear()
                    manualRequestedAfterCheck = false
                    authenticationOperation = null
                }
            }
        }

        // Check callbacks run before manual callbacks, and every one of them gets the same result
        // object.
        callbacks.forEach { callback -> callback(result) }

        // Started after the callbacks have run, and outside the lock, with authenticationOperation
        // already set to MANUAL so new callers join it.
        if (startPendingManual) {
            startAuthentication(AuthenticationOperation.MANUAL)
        }
    }

    private fun checkSdkAuthentication(callback: (Result<Boolean>) -> Unit) {
        // The listener's result is re-dispatched to the main thread, and SDK task failures are
        // mapped through mapException.
        withActivity(callback) { activity ->
            PlayGames.getGamesSignInClient(activity)
                .isAuthenticated()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        dispatch(callback, Result.success(task.result.isAuthenticated))
                    } else {
                        dispatch(callback, Result.failure(mapException(task.exception)))
                    }
                }
        }
    }

    private fun manualSdkAuthentication(callback: (Result<Boolean>) -> Unit) {
        withActivity(callback) { activity ->
            runOnMain {
                try {
                    @Suppress("DEPRECATION")
                    PlayGames.getGamesSignInClient(activity)
                        .signIn()
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                dispatch(callback, Result.success(task.result.isAuthenticated))
                            } else {
                                dispatch(callback, Result.failure(mapException(task.exception)))
                            }
                        }
                } catch (exception: Exception) {
                    dispatch(callback, Result.failure(mapException(exception)))
                }
            }
        }
    }

    /**
     * Null player ID or display name become empty strings instead of failing the load.
     */
    private fun loadCurrentPlayer(callback: (Result<PgsPlayerInfo>) -> Unit) {
        withActivity(callback) { activity ->
            PlayGames.getPlayersClient(activity)
                .currentPlayer
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val player = task.result
                        dispatch(callback, Result.success(PgsPlayerInfo(
                            player.playerId ?: "",
                            player.displayName ?: ""
                        )))
                    } else {
                        dispatch(callback, Result.failure(mapException(task.exception)))
                    }
                }
        }
    }

    private fun requestServerAuthCodeFromSdk(
        webClientId: String,
        callback: (Result<String>) -> Unit
    ) {
        withActivity(callback) { activity ->
            PlayGames.getGamesSignInClient(activity)
                .requestServerSideAccess(webClientId, false)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        dispatch(callback, Result.success(task.result ?: ""))
                    } else {
                        dispatch(callback, Result.failure(mapException(task.exception)))
                    }
                }
        }
    }

    private fun showAchievementsFromSdk(callback: (Result<Unit>) -> Unit) {
        withActivity(callback) { activity ->
            PlayGames.getAchievementsClient(activity)
                .achievementsIntent
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        dispatch(callback, Result.failure(mapException(task.exception)))
                        return@addOnCompleteListener
                    }

                    // The Activity is resolved again on the main thread because the one used to
                    // build the intent may no longer be current.
                    runOnMain {
                        val currentActivity = UnityActivityResolver.getActivity()
                        if (currentActivity == null) {
                            dispatch(callback, Result.failure(activityUnavailable("show achievements")))
                            return@runOnMain
                        }

                        try {
                            currentActivity.startActivityForResult(
                                task.result,
                                ACHIEVEMENTS_REQUEST_CODE
                            )
                            // Success is reported once the achievements screen has been launched,
                            // not when the player closes it.
                            dispatch(callback, Result.success(Unit))
                        } catch (exception: Exception) {
                            dispatch(callback, Result.failure(mapException(exception)))
                        }
                    }
                }
        }
    }

    private fun recordGameStatsEventWithSdk(sdkEvent: PlayerGameEvent): Result<Unit> {
        // The call runs synchronously on the current Activity, and any exception from recordEvent
        // becomes a mapped failure through withActivitySync.
        return withActivitySync { activity: Activity ->
            Log.i(
                GAME_STATS_LOG_TAG,
                "调用 recordEvent。事件=${sdkEvent.eventName}, 属性=${sdkEvent.eventProperties}"
            )
            PlayGames.getGameStatsClient(activity).recordEvent(sdkEvent)
            Log.i(GAME_STATS_LOG_TAG, "recordEvent 已交给本地 SDK。事件=${sdkEvent.eventName}")
        }
    }

    private fun recordGameStatsEventsWithSdk(sdkEvents: List<PlayerGameEvent>): Result<Unit> {
        return withActivitySync { activity: Activity ->
            Log.i(GAME_STATS_LOG_TAG, "调用 recordEvents。事件数量=${sdkEvents.size}")
            // Each event is logged with its index before the batch call, so the logged batch can
            // be matched to the input list.
            sdkEvents.forEachIndexed { index: Int, sdkEvent: PlayerGameEvent ->
                Log.i(
                    GAME_STATS_LOG_TAG,
                    "批量事件[$index]：事件=${sdkEvent.eventName}, 属性=${sdkEvent.eventProperties}"
                )
            }
            PlayGames.getGameStatsClient(activity).recordEvents(sdkEvents)
            Log.i(GAME_STATS_LOG_TAG, "recordEvents 已交给本地 SDK。事件数量=${sdkEvents.size}")
        }
    }

    private fun requestGameStatsUploadFromSdk(): Result<Unit> {
        // A success only means that requestEventsUpload returned without throwing; it does not
        // confirm that any upload completed.
        return withActivitySync { activity: Activity ->
            Log.i(GAME_STATS_LOG_TAG, "调用 requestEventsUpload，请求上传本地 Game Stats 事件。")
            PlayGames.getGameStatsClient(activity).requestEventsUpload()
            Log.i(GAME_STATS_LOG_TAG, "requestEventsUpload 已返回，仅表示已请求上传。")
        }
    }

    private fun <T> withActivity(
        callback: (Result<T>) -> Unit,
        fn: (Activity) -> Unit
    ) {
        // A missing Activity fails with ACTIVITY_UNAVAILABLE through dispatch, so the callback
        // still runs on the main thread.
        val activity = UnityActivityResolver.getActivity()
        if (activity == null) {
            dispatch(callback, Result.failure(activityUnavailable("PGS request")))
            return
        }

        // This catches only exceptions thrown synchronously by fn; failures inside SDK listeners
        // must be dispatched by fn itself.
        try {
            fn(activity)
        } catch (exception: Exception) {
            dispatch(callback, Result.failure(mapException(exception)))
        }
    }

    /**
     * Synchronous counterpart of withActivity: it returns a failure for a missing Activity or a
     * thrown exception instead of dispatching it.
     */
    private fun withActivitySync(fn: (Activity) -> Unit): Result<Unit> {
        val activity = UnityActivityResolver.getActivity()
            ?: return Result.failure(activityUnavailable("PGS request"))

        return try {
            fn(activity)
            Result.success(Unit)
        } catch (exception: Exception) {
            Result.failure(mapException(exception))
        }
    }

    private fun <T> dispatch(
        callback: (Result<T>) -> Unit,
        result: Result<T>
    ) {
        runOnMain { callback(result) }
    }

    private fun runOnMain(fn: () -> Unit) {
        // On the main thread fn runs inline, so a callback can run before the method that
        // dispatched it returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            fn()
        } else {
            mainHandler.post(fn)
        }
    }

    private fun validateProjectId(): Result<Unit> {
        // Example: "123456789" passes, while "", "12a" or "-5" fail with CONFIG_ERROR; leading and
        // trailing spaces were already trimmed.
        if (!PROJECT_ID_PATTERN.matches(projectId)) {
            return Result.failure(PgsException(
                "CONFIG_ERROR",
                "PGS project ID is missing or invalid"
            ))
        }
        return Result.success(Unit)
    }

    private fun requireGameServerWebClientId(): Result<String> {
        if (gameServerWebClientId.isEmpty()) {
            return Result.failure(PgsException(
                "WEB_CLIENT_ID_MISSING",
                "PGS game server Web OAuth Client ID is not configured"
            ))
        }
        // Example: with project ID "123", the client ID must start with "123-" and match the
        // pattern, such as "123-abc_def.apps.googleusercontent.com";
        // "456-abc.apps.googleusercontent.com" fails.
        val projectPrefix = "$projectId-"
        if (!gameServerWebClientId.startsWith(projectPrefix) ||
            !WEB_CLIENT_ID_PATTERN.matches(gameServerWebClientId)
        ) {
            return Result.failure(PgsException(
                "CONFIG_ERROR",
                "PGS game server Web OAuth Client ID does not match the configured project"
            ))
        }
        return Result.success(gameServerWebClientId)
    }

    private fun mapException(throwable: Throwable?): PgsException {
        // Exceptions already mapped here, such as those from validation, pass through unchanged so
        // their code is kept.
        if (throwable is PgsException) {
            return throwable
        }

        // Only ApiException carries a status code; a null or any other throwable maps to
        // PGS_API_ERROR and is kept as the cause.
        val status = (throwable as? ApiException)?.statusCode
        val code = when (status) {
            CommonStatusCodes.SIGN_IN_REQUIRED -> "NOT_AUTHENTICATED"
            CommonStatusCodes.CANCELED -> "CANCELED"
            else -> "PGS_API_ERROR"
        }
        return PgsException(code, "PGS API request failed", throwable)
    }

    private fun activityUnavailable(operation: String): PgsException {
        return PgsException(
            "ACTIVITY_UNAVAILABLE",
            "Current Activity is unavailable for $operation"
        )
    }

    /**
     * Shared gate for the synchronous APIs: an initialization failure is returned first, then
     * NOT_AUTHENTICATED, and only then does the operation run.
     */
    private fun <T> runAuthenticated(operation: () -> Result<T>): Result<T> {
        initialize().exceptionOrNull()?.let { return Result.failure(it) }
        if (!isAuthenticated()) {
            return Result.failure(notAuthenticated())
        }
        return operation()
    }

    private fun notAuthenticated(): PgsException {
        return PgsException("NOT_AUTHENTICATED", "PGS player is not authenticated")
    }

    private fun <T> invalidArgument(message: String): Result<T> {
        return Result.failure(PgsException("INVALID_ARGUMENT", message))
    }

    companion object {
        private const val ACHIEVEMENTS_REQUEST_CODE = 9003
        private const val GAME_STATS_LOG_TAG = "PGS Game Stats"

        /**
         * Volatile so that the unsynchronized first read in getInstance sees a fully constructed
         * instance.
         */
        @Volatile
        private var instance: PlayGamesManager? = null

        private val PROJECT_ID_PATTERN = Regex("^[0-9]+$")
        private val WEB_CLIENT_ID_PATTERN =
            Regex("^[0-9]+-[A-Za-z0-9_-]+\\.apps\\.googleusercontent\\.com$")

        /**
         * Double-checked locking creates one instance. It keeps the application context so no
         * Activity is retained, and a later call's context is ignored.
         */
        fun getInstance(context: Context): PlayGamesManager {
            return instance ?: synchronized(this) {
                instance ?: PlayGamesManager(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Returns null until getInstance has been called once, and never creates the manager
         * itself.
         */
        fun getInstanceOrNull(): PlayGamesManager? {
            return instance
        }
    }
}
