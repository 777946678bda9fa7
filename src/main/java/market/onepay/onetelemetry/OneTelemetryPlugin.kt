/*
 * Serves a Flutter method channel with a snapshot of device vitals and a persisted list of crash
 * records. When the plugin attaches, it also installs one process-wide uncaught-exception handler.
 * That handler appends each crash to a single SharedPreferences string through NativeCrashBuffer,
 * then passes the crash on to the handler that was there before. Reading crashes never deletes
 * them; the Dart side drains them and later acknowledges up to a timestamp, which trims the stored
 * string. Every read or write of the crash key happens under prefsLock, so the handler and the
 * channel calls never interleave.
 */
package market.onepay.onetelemetry

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.Locale

class OneTelemetryPlugin : FlutterPlugin, MethodCallHandler {
  private var channel: MethodChannel? = null
  /**
   * Set in onAttachedToEngine; every channel method relies on attach having run first.
   */
  private lateinit var applicationContext: Context

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    applicationContext = binding.applicationContext
    // Runs before the channel exists, so crashes during setup are caught; repeated attaches
    // install only once.
    installCrashHandler(binding.applicationContext)
    channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME).also {
      it.setMethodCallHandler(this)
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the channel is released; the crash handler stays installed for the life of the process.
    channel?.setMethodCallHandler(null)
    channel = null
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getDeviceVitals" -> result.success(collectDeviceVitals())
      "drainNativeCrashes" -> result.success(readNativeCrashMaps())
      "ackNativeCrashes" -> {
        // A missing or null argument becomes Long.MAX_VALUE, the widest possible cutoff; any Dart
        // number, Int or Long, is widened with toLong.
        val maxTs = call.argument<Number>("maxTimestampMs")?.toLong() ?: Long.MAX_VALUE
        ackNativeCrashesUpTo(maxTs)
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }

  private fun collectDeviceVitals(): Map<String, Any?> {
    val (batteryLevel, isCharging) = try {
      val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
      // With a null receiver this returns the current sticky battery intent without registering
      // anything.
      val batteryStatus = applicationContext.registerReceiver(null, ifilter)
      val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
      val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
      // Integer division truncates, for example level 45 and scale 50 give 90, while a missing
      // extra (-1) or a zero scale gives -1.
      val pct = if (level >= 0 && scale > 0) (level * 100 / scale) else -1
      // Any percentage outside 0..100, including -1, is reported as null rather than a number.
      val safeLvl: Int? = pct.let { if (it in 0..100) it else null }
      val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
      // A full battery counts as charging, which is typically the case while it is still plugged
      // in.
      val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
          status == BatteryManager.BATTERY_STATUS_FULL
      Pair(safeLvl, charging)
    } catch (_: Throwable) {
      Pair<Int?, Boolean>(null, false)
    }

    val networkType = try {
      val cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      val network = cm?.activeNetwork
      val caps = network?.let { cm?.getNetworkCapabilities(it) }
      when {
        // A missing manager, no active network or no capabilities all report NONE; checks run in
        // order, so a network with both Wi-Fi and cellular reports WIFI.
        caps == null -> "NONE"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
        else -> "OTHER"
      }
    } catch (_: Throwable) {
      "NONE"
    }

    val batteryExempt = try {
      val pm = applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
      // If the PowerManager is unavailable, or the call fails, the result is true.
      pm?.isIgnoringBatteryOptimizations(applicationContext.packageName) ?: true
    } catch (_: Throwable) {
      true
    }

    val (appVersionName, appVersionCode) = try {
      val pm = applicationContext.packageManager
      // API 33 and above need the PackageInfoFlags overload; older levels use the int-flags form.
      val pInfo: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        pm.getPackageInfo(applicationContext.packageName, PackageManager.PackageInfoFlags.of(0))
      } else {
        @Suppress("DEPRECATION")
        pm.getPackageInfo(applicationContext.packageName, 0)
      }
      val name = pInfo.versionName ?: ""
      // Nested try, so a failure reading the code still keeps the version name, with the code as
      // 0.
      val code = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          pInfo.longVersionCode
        } else {
          @Suppress("DEPRECATION")
          pInfo.versionCode.toLong()
        }
      } catch (_: Throwable) {
        0L
      }
      Pair(name, code)
    } catch (_: Throwable) {
      Pair("", 0L)
    }

    // Display fields: brand, device model, OS version
    val brand = (Build.BRAND ?: "").trim().replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
    // Null or blank parts are dropped, and exact duplicates are merged, so manufacturer "X" and
    // model "X" give "X" rather than "X X".
    val deviceModel = listOf(Build.MANUFACTURER, Build.MODEL)
      .map { it?.trim().orEmpty() }
      .filter { it.isNotEmpty() }
      .distinct()
      .joinToString(" ")
    val osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

    return mapOf(
      "batteryLevel" to batteryLevel,
      "isCharging" to isCharging,
      "networkType" to networkType,
      "batteryExempt" to batteryExempt,
      "brand" to brand,
      "deviceModel" to deviceModel,
      "osVersion" to osVersion,
      "appVersionName" to appVersionName,
      "appVersionCode" to appVersionCode,
    )
  }

  /** Reads the stored crash records and converts them to channel maps. */
  private fun readNativeCrashMaps(): List<Map<String, Any?>> {
    return try {
      val raw = synchronized(prefsLock) {
        applicationContext
          .getSharedPreferences(CRASH_PREFS_NAME, Context.MODE_PRIVATE)
          .getString(CRASH_KEY, null)
      }
      // Any failure, in reading or decoding, yields an empty list instead of an error on the
      // channel.
      NativeCrashBuffer.decode(raw).map { it.toChannelMap() }
    } catch (_: Throwable) {
      emptyList()
    }
  }

  /**
   * Removes stored crash entries up to [maxTimestampMs]; later entries are kept.
   */
  private fun ackNativeCrashesUpTo(maxTimestampMs: Long) {
    try {
      synchronized(prefsLock) {
        val prefs = applicationContext.getSharedPreferences(CRASH_PREFS_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(CRASH_KEY, null)
        // When nothing is stored, nothing is written.
        if (raw.isNullOrBlank()) return@synchronized
        val filtered = NativeCrashBuffer.retainAfterMaxTimestamp(raw, maxTimestampMs)
        // Use commit() (synchronous) so the write is done before returning.
        if (filtered.isEmpty()) {
          // An empty result removes the key rather than storing an empty string.
          prefs.edit().remove(CRASH_KEY).commit()
        } else {
          prefs.edit().putString(CRASH_KEY, filtered).commit()
        }
      }
    } catch (_: Throwable) {
      // Best-effort prefs cleanup.
    }
  }

  companion object {
    private const val CHANNEL_NAME = "market.onepay.onetelemetry/vitals"
    private const val CRASH_PREFS_NAME = "onetelemetry_native_crashes"
    private const val CRASH_KEY = "crashes_raw"
    /**
     * Volatile, so the unlocked fast-path check in installCrashHandler sees a write made under
     * installLock.
     */
    @Volatile private var crashHandlerInstalled = false
    // installLock and prefsLock are never held at the same time.
    // The crash handler acquires prefsLock after installCrashHandler's installLock has
    // already been released, so there is no lock-ordering cycle.
    private val installLock = Any()
    // Guards concurrent reads and writes of the crash SharedPreferences key (the crash handler, readNativeCrashMaps, ackNativeCrashesUpTo).
    private val prefsLock = Any()
    /**
     * Stops the crash handler from re-entering itself: if the handler throws, it must not be
     * called again (stack overflow and a double write).
     */
    private val reentrantGuard = object : ThreadLocal<Boolean>() {
      override fun initialValue(): Boolean = false
    }

    internal fun installCrashHandler(context: Context) {
      if (crashHandlerInstalled) return
      synchronized(installLock) {
        // Second check under the lock, so two racing attaches cannot both install a handler.
        if (crashHandlerInstalled) return
        val appCtx = context.applicationContext ?: context
        // Captured once, so the new handler wraps whatever handler was set at install time.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
          // Re-entrancy guard: if we were called from inside our own handler don't recurse.
          // The guard is per thread, so crashes on other threads are still recorded.
          if (!reentrantGuard.get()) {
            reentrantGuard.set(true)
            try {
              synchronized(prefsLock) {
                val prefs = appCtx.getSharedPreferences(CRASH_PREFS_NAME, Context.MODE_PRIVATE)
                val raw = prefs.getString(CRASH_KEY, null)
                val threadName = thread.name ?: "unknown"
                // The timestamp is taken at crash time; these are the values that
                // ackNativeCrashesUpTo later compares against.
                val appended = NativeCrashBuffer.append(raw, threadName, throwable, System.currentTimeMillis())
                prefs.edit().putString(CRASH_KEY, appended).commit()
              }
            } catch (_: Throwable) {
              // Best-effort crash persistence; never propagate.
            }
            // Reset after the write attempt, so later crashes on this thread are recorded again.
            reentrantGuard.set(false)
          }
          // Called whether or not the crash was recorded, so the earlier handler's behaviour, such
          // as ending the process, still happens.
          previous?.uncaughtException(thread, throwable)
        }
        // Set only after the handler is in place, still inside the lock.
        crashHandlerInstalled = true
      }
    }
  }
}
