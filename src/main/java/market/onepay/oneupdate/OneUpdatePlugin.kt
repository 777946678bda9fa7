/*
 * Runs an in-app APK update over a Flutter method channel in two calls. prepareApkUpdate gets the
 * unknown-sources permission, readies a private updates directory and takes keep-screen-on, Wi‑Fi
 * and CPU locks. installDownloadedApk then takes a path inside that directory, has ApkSecurityGate
 * judge the file on a worker thread, and hands an approved file to the system installer.
 * apkUpdateInFlight and installInFlight refuse overlapping calls. updateGeneration is bumped on
 * each new prepare, on cancel when no install is running, and on engine or full activity detach,
 * so a verification still running sees its answer is stale. Activity results and Application
 * lifecycle callbacks together finish a prepare left waiting on the settings screen.
 */
package market.onepay.oneupdate

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import java.io.File
import kotlin.concurrent.thread
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import unnamed.ActivityBindingImpl
import unnamed.FileUris

/**
 * Plugin que prepara el directorio de actualizaciones, verifica el APK descargado con
 * ApkSecurityGate frente a la firma y la versión instaladas y abre el instalador de paquetes de Android.
 */
class OneUpdatePlugin :
    FlutterPlugin,
    MethodCallHandler,
    ActivityAware,
    ActivityResultListener,
    Application.ActivityLifecycleCallbacks {

    /**
     * Set in onAttachedToEngine and cleared, with its handler, in onDetachedFromEngine.
     */
    private var channel: MethodChannel? = null
    /**
     * Assigned in onAttachedToEngine; every method handler and helper reads it, so none may run
     * before the engine attaches.
     */
    private lateinit var applicationContext: Context
    /**
     * Current host activity, null between detaches and reattaches; prepare and the installer
     * launch both check it and reply with an error when it is null, finishing or destroyed.
     */
    private var activity: Activity? = null
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Keeps the lifecycle callbacks from being registered twice and lets engine detach unregister
     * only when registration actually happened.
     */
    private var lifecycleRegistered = false

    /**
     * Target of runOnMain when it is called off the main thread, as the verify worker does.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Monitor held while reading or replacing wifiLock and cpuWakeLock.
     */
    private val updateLockGuard = Any()
    private var wifiLock: WifiManager.WifiLock? = null
    private var cpuWakeLock: PowerManager.WakeLock? = null

    /**
     * verifyAndInstallApk snapshots this value; any increment before its reply turns the outcome
     * into "Actualización cancelada". Example: the worker captures 3, the user cancels (value
     * becomes 4), and the worker's checks see 4 != 3.
     */
    private val updateGeneration = java.util.concurrent.atomic.AtomicLong(0L)
    /**
     * True from an accepted prepare until cancel, a failure, an up-to-date answer or the installer
     * launch; a second prepare in that window is refused.
     */
    @Volatile
    private var apkUpdateInFlight = false
    /**
     * True while a verification worker runs; refuses a second install call, and while set
     * cancelApkUpdate leaves the generation alone so the running worker still replies and clears
     * the flags itself.
     */
    @Volatile
    private var installInFlight = false

    /**
     * Prepare result parked while the settings screen is open; every path that takes it nulls the
     * field first, so it is never replied to twice.
     */
    private var pendingPrepareResult: Result? = null
    /**
     * True only between launching the unknown-sources settings screen and handling the return from
     * it.
     */
    private var awaitingInstallSettingsResult = false
    /**
     * Set when the host activity pauses during that wait, so a later resume is read as the return
     * from settings and not as a resume that came before the screen opened.
     */
    private var pausedForInstallSettings = false

    /**
     * The lifecycle callbacks give a second route back from the settings screen when no activity
     * result arrives.
     */
    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        applicationContext = binding.applicationContext
        val ch = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        ch.setMethodCallHandler(this)
        channel = ch
        val app = applicationContext
        // Only an Application context can register lifecycle callbacks; otherwise the settings
        // flow depends on onActivityResult alone.
        if (app is Application && !lifecycleRegistered) {
            app.registerActivityLifecycleCallbacks(this)
            lifecycleRegistered = true
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getInstalledVersionInfo" -> {
                val packageName = applicationContext.packageName
                val versionName = resolveAppVersionName()
                val versionCode = resolveAppVersionCode()
                val primaryAbi = resolvePrimaryAbi()
                // A package name ending in ".dev" marks a dev build; prepare uses the same test to
                // switch requireHttps off.
                val isDev = packageName.endsWith(".dev")
                result.success(
                    mapOf(
                        "packageName" to packageName,
                        "versionName" to versionName,
                        "versionCode" to versionCode,
                        "primaryAbi" to primaryAbi,
                        "isDev" to isDev,
                    ),
                )
            }
            "prepareApkUpdate" -> {
                handlePrepareApkUpdate(result)
            }
            "installDownloadedApk" -> {
                // The running verification keeps its locks and flags; this call just gets a
                // failure map.
                if (installInFlight) {
                    result.success(
                        mapOf(
                            "ok" to false,
                            "error" to "Ya hay una instalación en curso",
                        ),
                    )
                    return
                }
                val pathArg = call.argument<String>("filePath")?.trim().orEmpty()
                // A blank or missing path ends the whole update: locks released and
                // apkUpdateInFlight cleared, so a fresh prepare is allowed.
                if (pathArg.isEmpty()) {
                    releaseUpdateLocks()
                    apkUpdateInFlight = false
                    result.success(
                        mapOf(
                            "ok" to false,
                            "error" to "Ruta de APK inválida",
                        ),
                    )
                    return
                }
                // Set before the worker starts so a second call arriving meanwhile hits the check
                // above.
                installInFlight = true
                verifyAndInstallApk(pathArg, result)
            }
            "cancelApkUpdate" -> {
                // Any parked prepare result is dropped here without being answered.
                awaitingInstallSettingsResult = false
                pausedForInstallSettings = false
                pendingPrepareResult = null
                releaseUpdateLocks()
                // While a verification runs, the generation is left unchanged and
                // apkUpdateInFlight stays set; that worker finishes normally and clears both flags
                // in its own reply.
                if (!installInFlight) {
                    updateGeneration.incrementAndGet()
                    apkUpdateInFlight = false
                }
                result.success(mapOf("ok" to true))
            }
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // Bumped first so a worker still verifying replies "cancelled" instead of launching the
        // installer.
        updateGeneration.incrementAndGet()
        channel?.setMethodCallHandler(null)
        channel = null
        (applicationContext as? Application)?.takeIf { lifecycleRegistered }?.let {
            it.unregisterActivityLifecycleCallbacks(this)
            lifecycleRegistered = false
        }
        // The parked prepare gets a failure reply before the flags are cleared.
        cancelPendingPrepare("Actualización cancelada")
        releaseUpdateLocks()
        apkUpdateInFlight = false
        installInFlight = false
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The binding must be an ActivityBindingImpl to reach its activity and listener list; any
        // other binding type makes the cast throw ClassCastException.
        val impl = binding as ActivityBindingImpl
        activity = impl.activity as Activity
        activityBinding = binding
        impl.activityResultListeners.add(this)
    }

    /**
     * Only the screen flag on the old activity is cleared; locks, flags and the generation survive
     * so an update keeps running across a configuration change.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding?.let {
            (it as ActivityBindingImpl).activityResultListeners.remove(this)
        }
        activityBinding = null
        releaseWindowFlagOnly(activity)
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        val impl = binding as ActivityBindingImpl
        activity = impl.activity as Activity
        activityBinding = binding
        impl.activityResultListeners.add(this)
        // The new activity gets keep-screen-on again when an update was running before the change.
        if (apkUpdateInFlight) {
            addKeepScreenOnFlag(activity)
        }
    }

    /**
     * A full detach ends everything: stale workers are invalidated, locks freed and any parked
     * prepare answered with a cancellation.
     */
    override fun onDetachedFromActivity() {
        updateGeneration.incrementAndGet()
        activityBinding?.let {
            (it as ActivityBindingImpl).activityResultListeners.remove(this)
        }
        activityBinding = null
        releaseUpdateLocks()
        cancelPendingPrepare("Actualización cancelada")
        apkUpdateInFlight = false
        installInFlight = false
        activity = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Only the unknown-sources request is claimed; returning true tells the binding the result
        // was handled here.
        if (requestCode != REQ_INSTALL_PACKAGES) return false
        completePendingInstallSettingsFlow()
        return true
    }

    override fun onActivityResumed(activity: Activity) {
        // Events from other activities are ignored.
        if (activity !== this.activity) return
        if (!awaitingInstallSettingsResult) return
        // Both this and onActivityResult call completePendingInstallSettingsFlow, which returns
        // early once awaitingInstallSettingsResult is false, so whichever route arrives second
        // does nothing.
        if (pausedForInstallSettings) {
            completePendingInstallSettingsFlow()
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity !== this.activity) return
        // Records that the host left the foreground while the settings screen was pending.
        if (awaitingInstallSettingsResult) {
            pausedForInstallSettings = true
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    /**
     * Replies at once when no permission step is needed; otherwise parks the result until the user
     * returns from settings.
     */
    private fun handlePrepareApkUpdate(result: Result) {
        if (apkUpdateInFlight) {
            result.success(mapOf("ok" to false, "error" to "Ya hay una descarga en curso"))
            return
        }
        val act = activity
        if (act == null || act.isFinishing || act.isDestroyed) {
            result.success(mapOf("ok" to false, "error" to "Actividad no disponible para actualizar"))
            return
        }

        apkUpdateInFlight = true
        // Bumped so any worker left over from an earlier update attempt is treated as stale.
        updateGeneration.incrementAndGet()

        // canRequestPackageInstalls exists only from API 26 (O), so older versions skip the
        // permission step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            finishPrepareApkUpdate(result)
            return
        }

        if (applicationContext.packageManager.canRequestPackageInstalls()) {
            finishPrepareApkUpdate(result)
            return
        }

        // Parked before launching so either return route can find it; the reply comes later from
        // completePendingInstallSettingsFlow.
        pendingPrepareResult = result
        pausedForInstallSettings = false
        awaitingInstallSettingsResult = true

        try {
            val packageUri = Uri.parse("package:${applicationContext.packageName}")
            // The "package:" URI opens the settings page for this app alone.
            val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri)
            act.startActivityForResult(settingsIntent, REQ_INSTALL_PACKAGES)
        } catch (_: Throwable) {
            pendingPrepareResult = null
            awaitingInstallSettingsResult = false
            pausedForInstallSettings = false
            apkUpdateInFlight = false
            replyResultSuccess(
                result,
                mapOf(
                    "ok" to false,
                    "error" to "Activa 'Instalar apps desconocidas' y toca Actualizar App de nuevo",
                ),
            )
        }
    }

    /**
     * May run after returning from settings, so the activity is checked again here.
     */
    private fun finishPrepareApkUpdate(result: Result) {
        val act = activity
        if (act == null || act.isFinishing || act.isDestroyed) {
            releaseUpdateLocks()
            apkUpdateInFlight = false
            replyResultSuccess(result, mapOf("ok" to false, "error" to "Actualización cancelada"))
            return
        }
        try {
            // The cache copy of the updates directory is wiped outright; failures are ignored.
            File(applicationContext.cacheDir, "updates").deleteRecursively()
        } catch (_: Throwable) {
        }
        try {
            val updatesDir = File(applicationContext.filesDir, "updates")
            updatesDir.mkdirs()
            // keepPartials keeps the candidate part, meta and segment files and deletes everything
            // else, including an earlier verified-update.apk.
            cleanStaleUpdates(updatesDir, keepPartials = true)
            // Locks are taken only after the directory is ready; the catch below releases them if
            // a later step throws.
            acquireUpdateLocks()
            val installedPkg = applicationContext.packageName
            val isDev = installedPkg.endsWith(".dev")
            // The reply gives the caller the directory to write into and the installed identity to
            // compare against; requireHttps is false only for ".dev" builds.
            replyResultSuccess(
                result,
                mapOf(
                    "ok" to true,
                    "updatesDir" to updatesDir.absolutePath,
                    "primaryAbi" to resolvePrimaryAbi(),
                    "packageName" to installedPkg,
                    "installedVersionCode" to resolveAppVersionCode(),
                    "installedVersionName" to resolveAppVersionName(),
                    "requireHttps" to !isDev,
                ),
            )
        } catch (t: Throwable) {
            releaseUpdateLocks()
            apkUpdateInFlight = false
            replyResultSuccess(
                result,
                mapOf(
                    "ok" to false,
                    "error" to (t.message ?: "No se pudo preparar la actualización"),
                ),
            )
        }
    }

    /**
     * Either answers the parked prepare with the permission error or goes on to
     * finishPrepareApkUpdate.
     */
    private fun completePendingInstallSettingsFlow() {
        if (!awaitingInstallSettingsResult) return
        awaitingInstallSettingsResult = false
        pausedForInstallSettings = false

        val pending = pendingPrepareResult
        pendingPrepareResult = null
        // No parked result remains (cancelApkUpdate dropped it), so the update simply ends.
        if (pending == null) {
            releaseUpdateLocks()
            apkUpdateInFlight = false
            return
        }

        // The user returned without granting the permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !applicationContext.packageManager.canRequestPackageInstalls()
        ) {
            releaseUpdateLocks()
            apkUpdateInFlight = false
            replyResultSuccess(
                pending,
                mapOf(
                    "ok" to false,
                    "error" to "Activa 'Instalar apps desconocidas' y toca Actualizar App de nuevo",
                ),
            )
            return
        }

        finishPrepareApkUpdate(pending)
    }

    /**
     * Replies only to the parked result; callers clear locks and flags themselves.
     */
    private fun cancelPendingPrepare(canceledMessage: String) {
        awaitingInstallSettingsResult = false
        pausedForInstallSettings = false
        val pending = pendingPrepareResult
        pendingPrepareResult = null
        if (pending != null) {
            replyResultSuccess(
                pending,
                mapOf(
                    "ok" to false,
                    "error" to canceledMessage,
                ),
            )
        }
    }

    private fun verifyAndInstallApk(sourcePath: String, result: Result) {
        // Snapshot taken on the calling thread before the worker starts, so a cancel during
        // verification is always detected.
        val gen = updateGeneration.get()
        thread(name = "oneupdate-apk-verify") {
            val updatesDir = File(applicationContext.filesDir, "updates")
            updatesDir.mkdirs()
            val committedApk = File(updatesDir, VERIFIED_APK_NAME)
            var candidate: File? = null
            // True when the candidate is not the committed APK itself, so it can be discarded on failure.
            var candidateIsSeparate = false
            try {
                // A trailing separator makes the prefix test match whole directories:
                // ".../files/updates/x.apk" passes but ".../files/updatesX/x.apk" does not.
                val dirPrefix = updatesDir.canonicalPath.let {
                    if (it.endsWith(File.separator)) it else it + File.separator
                }
                val source = File(sourcePath)
                candidate = source
                // The canonical path resolves "..", so a path that climbs out of the updates
                // directory fails the prefix test.
                val sourceCanonical = source.canonicalPath
                if (!sourceCanonical.startsWith(dirPrefix)) {
                    throw IllegalArgumentException("Ruta de APK fuera de almacenamiento seguro")
                }
                candidateIsSeparate = sourceCanonical != committedApk.canonicalPath
                val packageName = applicationContext.packageName
                val installedVersionCode = resolveAppVersionCode()
                val installedVersionName = resolveAppVersionName()
                // Empty when the app has several signers or the lookup fails; the gate gets the
                // set as is.
                val installedDigests = extractInstalledSigningCertDigests()
                val decision = ApkSecurityGate.verifyCandidateApk(
                    source,
                    updatesDir,
                    packageName,
                    installedVersionCode,
                    installedDigests,
                )
                // A newer update request or a detach happened while verifying.
                if (updateGeneration.get() != gen) {
                    runOnMain {
                        installInFlight = false
                        replyResultSuccess(result, mapOf("ok" to false, "error" to "Actualización cancelada"))
                    }
                    return@thread
                }
                // A Rejected decision is turned into a SecurityException, so it reaches the catch
                // below and its cleanup rules.
                when (decision) {
                    is ApkSecurityGate.Decision.Rejected -> throw SecurityException(decision.reason)
                    is ApkSecurityGate.Decision.AlreadyUpToDate -> {
                        try {
                            // The candidate is discarded because nothing will be installed from
                            // it.
                            source.delete()
                        } catch (_: Throwable) {
                        }
                        runOnMain {
                            // The generation is checked again on the main thread because a cancel
                            // can land between the worker's check and this posted block.
                            if (updateGeneration.get() != gen) {
                                installInFlight = false
                                replyResultSuccess(result, mapOf("ok" to false, "error" to "Actualización cancelada"))
                            } else {
                                releaseUpdateLocks()
                                apkUpdateInFlight = false
                                installInFlight = false
                                replyResultSuccess(
                                    result,
                                    mapOf(
                                        "ok" to true,
                                        "upToDate" to true,
                                        "message" to "Ya tienes la última versión instalada (v$installedVersionName).",
                                    ),
                                )
                            }
                        }
                    }
                    is ApkSecurityGate.Decision.Approved -> {
                        // Moves the approved file to the fixed name; renameTo works within the
                        // same directory, with copy-then-delete as the fallback. If the source
                        // already is the committed file nothing moves.
                        if (sourceCanonical != committedApk.canonicalPath) {
                            if (committedApk.exists()) committedApk.delete()
                            if (!source.renameTo(committedApk)) {
                                source.copyTo(committedApk)
                                source.delete()
                            }
                        }
                        try {
                            // Leftover candidate metadata and segment files are removed once a
                            // file is approved; errors are ignored.
                            File(updatesDir, CANDIDATE_META_NAME).delete()
                            updatesDir.listFiles()?.forEach { f ->
                                if (f.name.startsWith(CANDIDATE_SEG_PREFIX)) f.delete()
                            }
                        } catch (_: Throwable) {
                        }
                        runOnMain {
                            if (updateGeneration.get() != gen) {
                                installInFlight = false
                                replyResultSuccess(result, mapOf("ok" to false, "error" to "Actualización cancelada"))
                            } else {
                                releaseUpdateLocks()
                                apkUpdateInFlight = false
                                installInFlight = false
                                val act = activity
                                // The activity may have gone away during verification, so it is
                                // checked before launching.
                                if (act == null || act.isFinishing || act.isDestroyed) {
                                    replyResultSuccess(
                                        result,
                                        mapOf("ok" to false, "error" to "Actualización cancelada"),
                                    )
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                    !applicationContext.packageManager.canRequestPackageInstalls()
                                ) {
                                    replyResultSuccess(
                                        result,
                                        mapOf(
                                            "ok" to false,
                                            "error" to "Activa 'Instalar apps desconocidas' y toca Actualizar App de nuevo",
                                        ),
                                    )
                                } else {
                                    launchApkInstaller(act, committedApk, result)
                                }
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                // Files are touched only when the run is still current, since a newer update may
                // already be using the directory.
                if (updateGeneration.get() == gen) {
                    // A separate candidate is deleted on any failure; the committed APK itself is
                    // deleted only for a SecurityException, such as a Rejected decision.
                    if (candidateIsSeparate) {
                        try {
                            candidate?.delete()
                        } catch (_: Throwable) {
                        }
                    } else if (committedApk.exists() && t is SecurityException) {
                        try {
                            committedApk.delete()
                        } catch (_: Throwable) {
                        }
                    }
                }
                runOnMain {
                    if (updateGeneration.get() != gen) {
                        installInFlight = false
                        replyResultSuccess(result, mapOf("ok" to false, "error" to "Actualización cancelada"))
                    } else {
                        releaseUpdateLocks()
                        apkUpdateInFlight = false
                        installInFlight = false
                        replyResultSuccess(
                            result,
                            mapOf(
                                "ok" to false,
                                "error" to
                                    ("No se pudo verificar la actualización: " +
                                        (t.message ?: "archivo inválido")),
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Builds the installed app's certificate digests with ApkSecurityGate.sha256Hex. From API 28
     * (P) signingInfo is read, falling back to legacy signatures when it is null; multiple signers
     * or any exception yield an empty set.
     */
    private fun extractInstalledSigningCertDigests(): Set<String> {
        try {
            val pm = applicationContext.packageManager
            val pkg = applicationContext.packageName
            val sdk = Build.VERSION.SDK_INT
            // API 33 (TIRAMISU) needs the PackageInfoFlags overload; API 28–32 use the int flag.
            val info: PackageInfo = if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))
            } else if (sdk >= Build.VERSION_CODES.P) {
                val withSigningInfo = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
                if (withSigningInfo.signingInfo == null) {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
                } else {
                    withSigningInfo
                }
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
            }
            val digests = LinkedHashSet<String>()
            val signingInfo: SigningInfo? = if (sdk >= Build.VERSION_CODES.P) info.signingInfo else null
            if (signingInfo != null) {
                // Several signers: no installed digests are reported.
                if (signingInfo.hasMultipleSigners()) return emptySet()
                val signers = signingInfo.apkContentsSigners
                // Current content signers are preferred; otherwise the last entry of the signing
                // history stands in for the current certificate.
                val certs: List<Signature> = if (signers != null && signers.isNotEmpty()) {
                    signers.asList()
                } else {
                    val current = signingInfo.signingCertificateHistory?.lastOrNull()
                    if (current != null) listOf(current) else emptyList()
                }
                for (sig in certs) {
                    digests.add(ApkSecurityGate.sha256Hex(sig.toByteArray()))
                }
            }
            // The legacy list counts only when it holds exactly one signature; two or more leave
            // the set empty.
            if (digests.isEmpty()) {
                @Suppress("DEPRECATION")
                val legacy = info.signatures
                if (legacy != null && legacy.size == 1) {
                    digests.add(ApkSecurityGate.sha256Hex(legacy[0].toByteArray()))
                }
            }
            return digests
        } catch (_: Throwable) {
            return emptySet()
        }
    }

    /**
     * Locks are released before launch because the system installer takes over from here.
     */
    private fun launchApkInstaller(act: Activity, apk: File, result: Result) {
        releaseUpdateLocks()
        apkUpdateInFlight = false
        try {
            // Any file missing or under 1,000,000 bytes is refused before building a URI.
            if (!apk.exists() || apk.length() < 1_000_000L) {
                throw IllegalStateException("APK inválido en caché")
            }
            // The authority is the package name plus ".oneupdate.fileprovider". It has to match
            // the UpdateFileProvider declared in the manifest, or getUriForFile throws.
            val uri = FileUris.getUriForFile(
                act,
                applicationContext.packageName + ".oneupdate.fileprovider",
                apk,
            )
            val launchIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK lets the installer start in its own task, and the read grant lets it
                // open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            act.startActivity(launchIntent)
            // "launched" means only that the installer intent started, not that the install
            // succeeded.
            replyResultSuccess(result, mapOf("ok" to true, "launched" to true))
        } catch (t: Throwable) {
            replyResultSuccess(
                result,
                mapOf(
                    "ok" to false,
                    "error" to
                        ("No se pudo abrir el instalador de Android: " +
                            (t.message ?: "error interno")),
                ),
            )
        }
    }

    /**
     * Returns longVersionCode from API 28 (P), the int versionCode widened to Long before that,
     * and 0 on any failure.
     */
    private fun resolveAppVersionCode(): Long {
        return try {
            val pm = applicationContext.packageManager
            val pkg = applicationContext.packageName
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, 0)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
        } catch (_: Throwable) {
            0L
        }
    }

    private fun resolveAppVersionName(): String {
        return try {
            val pm = applicationContext.packageManager
            val pkg = applicationContext.packageName
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, 0)
            }
            // A null or blank versionName, or any lookup failure, gives "1.0.0".
            info.versionName?.takeIf { it.isNotBlank() } ?: "1.0.0"
        } catch (_: Throwable) {
            "1.0.0"
        }
    }

    /**
     * Walks SUPPORTED_ABIS in the device's preference order and returns the first ARM ABI of the
     * two listed. Example: ["x86_64", "arm64-v8a"] gives "arm64-v8a"; an x86-only device gives "".
     */
    private fun resolvePrimaryAbi(): String {
        for (abi in Build.SUPPORTED_ABIS) {
            if (abi == "arm64-v8a" || abi == "armeabi-v7a") return abi
        }
        return ""
    }

    private fun acquireUpdateLocks() {
        // Captured before posting so the flag goes on the activity current at call time.
        val act = activity
        runOnMain {
            addKeepScreenOnFlag(act)
        }
        synchronized(updateLockGuard) {
            // Each lock is created only if absent, so repeated calls do not stack them.
            if (wifiLock == null) {
                try {
                    val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                    wm?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "oneupdate:apk_wifi")
                        ?.apply {
                            // Not reference-counted, so one release frees the lock however often
                            // acquire ran.
                            setReferenceCounted(false)
                            acquire()
                            wifiLock = this
                        }
                } catch (_: Throwable) {
                }
            }
            if (cpuWakeLock == null) {
                try {
                    val pm = applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
                    pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "oneupdate:apk_cpu")?.apply {
                        setReferenceCounted(false)
                        // Times out after 15 * 60 * 1000 = 900,000 ms (15 minutes) even if never
                        // released.
                        acquire(15 * 60 * 1000L)
                        cpuWakeLock = this
                    }
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * Released locks are set to null, so a repeated call finds nothing held and only clears the
     * screen flag again.
     */
    private fun releaseUpdateLocks() {
        synchronized(updateLockGuard) {
            try {
                if (wifiLock?.isHeld == true) wifiLock?.release()
            } catch (_: Throwable) {
            }
            wifiLock = null
            try {
                if (cpuWakeLock?.isHeld == true) cpuWakeLock?.release()
            } catch (_: Throwable) {
            }
            cpuWakeLock = null
        }
        releaseWindowFlagOnly(activity)
    }

    private fun releaseWindowFlagOnly(act: Activity?) {
        // The flag is cleared on the main thread, as window changes require.
        if (act != null && !act.isDestroyed) {
            runOnMain {
                clearKeepScreenOnFlag(act)
            }
        }
    }

    /**
     * With keepPartials false every entry would be removed; with true, segment, part and meta
     * files are skipped.
     */
    private fun cleanStaleUpdates(updatesDir: File, keepPartials: Boolean) {
        try {
            updatesDir.listFiles()?.forEach { f ->
                val name = f.name
                val isSegment = name.startsWith(CANDIDATE_SEG_PREFIX)
                val isCandidate = name == CANDIDATE_PART_NAME || name == CANDIDATE_META_NAME
                if (keepPartials && (isSegment || isCandidate)) return@forEach
                if (f.isDirectory) f.deleteRecursively() else f.delete()
            }
        } catch (_: Throwable) {
        }
    }

    private fun runOnMain(task: Runnable) {
        // Runs inline on the main thread so main-thread callers see the effect before returning.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run()
        } else {
            mainHandler.post(task)
        }
    }

    /**
     * Exceptions thrown by result.success are swallowed, so a failed reply cannot crash the caller
     * or the worker thread.
     */
    private fun replyResultSuccess(result: Result, value: Any?) {
        try {
            result.success(value)
        } catch (_: Throwable) {
        }
    }

    companion object {
        private const val CHANNEL_NAME = "market.onepay.oneupdate/channel"
        /**
         * Request code passed to startActivityForResult and matched in onActivityResult.
         */
        private const val REQ_INSTALL_PACKAGES = 4103

        /**
         * Fixed name the approved APK is moved to and launched from.
         */
        private const val VERIFIED_APK_NAME = "verified-update.apk"
        private const val CANDIDATE_META_NAME = "update-candidate.apk.meta.json"
        private const val CANDIDATE_PART_NAME = "update-candidate.apk.part"
        /**
         * Prefix shared by the segment files that cleanStaleUpdates keeps and approval deletes.
         */
        private const val CANDIDATE_SEG_PREFIX = "update-candidate.apk.seg"

        @JvmStatic
        fun addKeepScreenOnFlag(act: Activity?) {
            // Skipped for a null, finishing or destroyed activity; window errors are ignored.
            if (act != null && !act.isFinishing && !act.isDestroyed) {
                try {
                    act.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } catch (_: Throwable) {
                }
            }
        }

        @JvmStatic
        fun clearKeepScreenOnFlag(act: Activity) {
            // Skipped once the activity is destroyed; window errors are ignored.
            if (!act.isDestroyed) {
                try {
                    act.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } catch (_: Throwable) {
                }
            }
        }
    }
}
