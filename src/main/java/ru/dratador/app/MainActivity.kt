/*
 * Hosts the app's Compose UI and wires sign-in, offline storage, task sync, a media upload queue
 * and push delivery together at startup. onCreate reads the notification route and any sign-in
 * link from the launching intent, then opens the Room data source. It builds the repository and
 * schedulers and installs the push token registrar before creating the SessionController. The
 * controller's session-state callback switches the registrar, the notification permission prompt
 * and background delivery on or off. A push provider is chosen and its token requested, media
 * actions run on plain threads and post results back to the UI thread, and onDestroy unregisters
 * the registrar and closes the offline store.
 */
package ru.dratador.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import com.huawei.agconnect.config.AGConnectServicesConfig
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.api.HuaweiApiAvailability
import com.huawei.hms.common.ApiException
import java.io.File
import ru.dratador.app.auth.AuthApi
import ru.dratador.app.auth.AuthLinkCommand
import ru.dratador.app.auth.AuthLinkRouter
import ru.dratador.app.auth.SessionController
import ru.dratador.app.auth.SessionState
import ru.dratador.app.auth.SessionStore
import ru.dratador.app.media.MediaPreparation
import ru.dratador.app.media.MediaUploadScheduler
import ru.dratador.app.push.BackgroundDeliveryScheduler
import ru.dratador.app.push.PushNotifications
import ru.dratador.app.push.PushProvider
import ru.dratador.app.push.PushRoute
import ru.dratador.app.push.PushRuntime
import ru.dratador.app.push.PushTokenRegistrar
import ru.dratador.app.push.choosePushProvider
import ru.dratador.app.tasks.RoomOfflineDataSource
import ru.dratador.app.tasks.TaskSyncScheduler
import ru.dratador.app.tasks.WorkspaceRepository

private const val PUSH_TAG = "QuestCardsPush"

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so a new value set from onNewIntent recomposes DrataDorApp with the new
     * destination.
     */
    private var route by mutableStateOf(PushRoute.HOME)
    private val authLinkRouter = AuthLinkRouter(BuildConfig.AUTH_LINK_HOST)
    /**
     * Assigned in onCreate, used by the media threads and closed in onDestroy.
     */
    private lateinit var offline: RoomOfflineDataSource
    private lateinit var registrar: PushTokenRegistrar
    /**
     * Holds at most one pending sign-in link command. The UI clears it through the callback given
     * to DrataDorApp, so each link is consumed once.
     */
    private var authLinkCommand by mutableStateOf<AuthLinkCommand?>(null)
    /**
     * Registered when the activity is constructed, because launchers must be registered before the
     * activity starts. The grant result is ignored.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        // Устанавливает системный splash до первой отрисовки Compose.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        PushNotifications.createChannel(this)
        route = PushNotifications.route(intent)
        routeAuthIntent(intent)
        val api = AuthApi()
        offline = RoomOfflineDataSource.open(this)
        val workspace = WorkspaceRepository(api, offline)
        val scheduler = TaskSyncScheduler(this)
        val mediaScheduler = MediaUploadScheduler(this)
        val deliveryScheduler = BackgroundDeliveryScheduler(this)
        // A late-initialised local lets the registrar lambda refer to the controller before it
        // exists. The lambda must not run before the controller is assigned below, or it throws.
        lateinit var controller: SessionController
        registrar = PushTokenRegistrar { provider, token -> controller.registerPushToken(provider.name, token) }
        PushRuntime.install(registrar)
        controller = SessionController.create(
            client = api,
            store = SessionStore(this),
            workspaceRepository = workspace,
            refreshScheduler = scheduler::schedule,
            onSessionState = { state ->
                when (state) {
                    is SessionState.Authenticated -> {
                        // On sign-in, pushes the pending token to the server, asks for
                        // notification permission and starts background delivery. Sign-out
                        // reverses the registrar and delivery steps.
                        registrar.authenticated()
                        requestNotificationPermission()
                        deliveryScheduler.schedule()
                    }
                    is SessionState.SignedOut -> {
                        registrar.signedOut()
                        deliveryScheduler.cancel()
                    }
                    else -> Unit
                }
            },
        ) {}
        // Провайдер выбирается один раз за запуск, и токен запрашивается только для него.
        val provider = choosePushProvider(
            hasGms = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS,
            hasHms = HuaweiApiAvailability.getInstance()
                .isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS,
        )
        // The runtime learns the chosen provider before requesting a token, so PushRuntime.update
        // is called only for that provider.
        PushRuntime.chose(provider)
        requestPushToken(provider)
        val mediaActions = MediaQueueActions(
            prepare = { taskId, uri, kind, callback ->
                Thread {
                    // Enqueueing runs only if preparation returns. A throw from either step
                    // becomes a failed Result instead of crashing the thread.
                    val result = runCatching {
                        MediaPreparation.prepare(this, taskId, uri, kind).also(offline::enqueueMedia)
                    }
                    // The upload worker is scheduled only when something was actually queued.
                    if (result.isSuccess) mediaScheduler.schedule()
                    runOnUiThread { callback(result) }
                }.start()
            },
            queuedMedia = { taskId, callback ->
                Thread {
                    val media = offline.media(taskId)
                    runOnUiThread { callback(media) }
                }.start()
            },
            schedule = mediaScheduler::schedule,
            remove = { media, done ->
                Thread {
                    // Both paths are canonicalised, so "..", symlinks or nested folders cannot
                    // pass the check. The file is deleted only if it sits directly in
                    // filesDir/media-queue. The queue row is removed either way.
                    val directory = File(filesDir, "media-queue").canonicalFile
                    val file = File(media.path).canonicalFile
                    if (file.parentFile == directory) file.delete()
                    offline.removeMedia(media.localId)
                    runOnUiThread(done)
                }.start()
            },
        )
        setContent {
            DrataDorApp(controller, route, mediaActions, authLinkCommand) {
                authLinkCommand = null
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun requestPushToken(provider: PushProvider) {
        when (provider) {
            // The FCM token arrives asynchronously through the task listeners, so no extra thread
            // is needed.
            PushProvider.FCM -> FirebaseMessaging.getInstance().token
                .addOnSuccessListener { PushRuntime.update(provider, it) }
                .addOnFailureListener { error ->
                    PushRuntime.tokenFailed(error.failureReason())
                    android.util.Log.w(
                        PUSH_TAG,
                        "FCM не выдал токен: уведомления не придут",
                        error,
                    )
                }
            // The HMS token call blocks, so it runs on its own thread. A null or blank token is
            // silently ignored: there is no update and no failure report.
            PushProvider.HMS -> Thread {
                runCatching {
                    val appId = AGConnectServicesConfig.fromContext(this).getString("client/app_id")
                    HmsInstanceId.getInstance(this).getToken(appId, "HCM")
                }
                    .onSuccess { token -> if (!token.isNullOrBlank()) PushRuntime.update(provider, token) }
                    .onFailure { error ->
                        PushRuntime.tokenFailed(error.failureReason())
                        android.util.Log.w(
                            PUSH_TAG,
                            "HMS не выдал токен: уведомления не придут",
                            error,
                        )
                    }
            }.start()
            // No provider means no token request and no tokenFailed report, only a log line.
            PushProvider.NONE -> android.util.Log.w(
                PUSH_TAG,
                "ни GMS, ни HMS не доступны: уведомления не придут",
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later reads of intent see this one.
        setIntent(intent)
        route = PushNotifications.route(intent)
        routeAuthIntent(intent)
    }

    override fun onDestroy() {
        // The registrar is unregistered first, and the offline store is closed last, after
        // super.onDestroy.
        PushRuntime.uninstall(registrar)
        super.onDestroy()
        offline.close()
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). The launch
        // is posted to the UI thread because the session callback may run on another thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) runOnUiThread { notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS) }
    }

    private fun routeAuthIntent(intent: Intent) {
        // take() is called only after accept() matches the link, so unrelated intents leave any
        // pending command untouched.
        if (authLinkRouter.accept(intent.dataString)) authLinkCommand = authLinkRouter.take()
    }
}

/** Краткая причина, по которой поставщик не выдал токен доставки. */
private fun Throwable.failureReason(): String {
    // The status code comes only from an HMS ApiException. For example, code 6 with message "
    // timeout " gives "6: timeout", a blank message falls back to the class name, and the result
    // is cut to 80 characters.
    val code = (this as? ApiException)?.statusCode
    val detail = message?.trim().orEmpty().ifBlank { javaClass.simpleName }
    return (code?.let { "$it: $detail" } ?: detail).take(80)
}
