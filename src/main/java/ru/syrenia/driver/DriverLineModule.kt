/*
 * Exposes a React Native module named "DriverLine" that puts the driver on or off the line by
 * saving the server address and token in shared preferences and starting or stopping
 * DriverLineService. At construction it registers itself as a lifecycle listener, so Activity
 * resume and pause keep LineState.visible up to date. start checks the URL, the token, precise
 * location and notification permission before it writes the preferences and starts the service.
 * stop clears the credentials and stops the service. status, settings and test report permission
 * state, open system screens and send a test action to a running service.
 */
package ru.syrenia.driver

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class DriverLineModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx), LifecycleEventListener {

  /**
   * Registering here means the onHost callbacks fire from the moment the module is built; without
   * this call the visible flag would never change.
   */
  init {
    ctx.addLifecycleEventListener(this)
  }
  override fun getName() = "DriverLine"

  // Видимость UI: флаг выставляется и сбрасывается по жизненному циклу Activity.
  override fun onHostResume() { LineState.visible = true }
  /**
   * Pause and destroy both clear the flag, so an Activity in the background is never reported as
   * visible.
   */
  override fun onHostPause() { LineState.visible = false }
  override fun onHostDestroy() { LineState.visible = false }

  @ReactMethod
  fun start(base: String, token: String, promise: Promise) {
    // Each failed require throws IllegalArgumentException with its message, and the catch below
    // rejects with LINE_START, so JS receives that text.
    try {
      val u = Uri.parse(base)
      require(u.scheme == "https" && !u.host.isNullOrEmpty() &&
        u.userInfo == null && u.query == null && u.fragment == null) { "Нужен HTTPS-адрес сервера" }
      // The whole token must match: letters, digits and ._~+/- followed by any number of trailing
      // '='. "abc.def==" passes, and "abc def" fails because of the space.
      require(Regex("[A-Za-z0-9._~+/-]+=*").matches(token)) { "Войдите заново" }
      require(ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        "Разрешите точную геолокацию"
      }
      val nm = ctx.getSystemService(NotificationManager::class.java)
      require(nm.areNotificationsEnabled()) { "Включите уведомления приложения в настройках Android" }
      // On Android 13 and above the runtime POST_NOTIFICATIONS grant is also required; on older
      // versions the first condition short-circuits the check.
      require(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
        ""
      }
      val prefs = LineState.prefs(ctx)
      val ed = prefs.edit()
      // If the token or the address differs from the stored values, "seen" is dropped so it does
      // not carry over to another account or server.
      if (prefs.getString("token", "") != token || prefs.getString("base", "") != base.trimEnd(*charArrayOf())) {
        ed.remove("seen")
      }
      // commit writes synchronously, so every value is stored before the service is started below.
      ed.putString("base", base.trimEnd(*charArrayOf()))
        .putString("token", token)
        .putBoolean("enabled", true)
        .putBoolean("paused", false)
        .commit()
      // Creates the notification channel with the current loud setting before the service starts.
      LineState.channel(ctx)
      val intent = Intent(ctx, DriverLineService::class.java)
      // From API 26 a service that must run in the foreground has to be started with
      // startForegroundService.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent) else ctx.startService(intent)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("LINE_START", e.message, e)
    }
  }

  // Полный выход с линии: стирает токен и адрес, останавливает сервис.
  @ReactMethod
  fun stop(promise: Promise) {
    // Turns the line off and removes the token, address and "seen" synchronously before the
    // service is stopped.
    LineState.prefs(ctx).edit().putBoolean("enabled", false).putBoolean("paused", true)
      .remove("token").remove("base").remove("seen").commit()
    ctx.stopService(Intent(ctx, DriverLineService::class.java))
    promise.resolve(true)
  }

  @ReactMethod
  fun status(promise: Promise) {
    val nm = ctx.getSystemService(NotificationManager::class.java)
    // Notification channels exist only from API 26; calling channel() also makes sure the channel
    // with the current id exists before it is looked up.
    val ch = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.getNotificationChannel(LineState.channel(ctx)) else null
    val map = Arguments.createMap()
    map.putBoolean("running", LineState.running)
    map.putBoolean("paused", LineState.prefs(ctx).getBoolean("paused", false))
    map.putBoolean("overlay", Settings.canDrawOverlays(ctx))
    map.putBoolean("", nm.isNotificationPolicyAccessGranted)
    // Reports true only when app notifications are on and the channel is not muted; before API 26
    // ch is null, so only the app-level switch counts.
    map.putBoolean("notifications", nm.areNotificationsEnabled() && (ch == null || ch.importance != NotificationManager.IMPORTANCE_NONE))
    map.putBoolean("loud", LineState.prefs(ctx).getBoolean("loud", false))
    map.putBoolean("batteryExempt", ctx.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(ctx.packageName))
    promise.resolve(map)
  }

  @ReactMethod
  fun setLoud(enabled: Boolean, promise: Promise) {
    // apply updates the in-memory preferences at once, so the channel() call right after already
    // reads the new value.
    LineState.prefs(ctx).edit().putBoolean("loud", enabled).apply()
    // The loud flag is part of the channel id, so toggling it produces a different channel instead
    // of editing the old one's sound.
    LineState.channel(ctx) // пересоздаёт канал с новыми настройками
    promise.resolve(true)
  }

  @ReactMethod
  fun settings(which: String, promise: Promise) {
    try {
      // Any unrecognised value falls through to the app notification settings screen.
      val action = when (which) {
        "overlay" -> Settings.ACTION_MANAGE_OVERLAY_PERMISSION
        "battery" -> Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
        "" -> Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS
        else -> Settings.ACTION_APP_NOTIFICATION_SETTINGS
      }
      val intent = Intent(action)
      // The overlay screen is opened for this app's package through a "package:" URI.
      if (action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION) intent.data = Uri.parse("package:" + ctx.packageName)
      if (action == Settings.ACTION_APP_NOTIFICATION_SETTINGS) {
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
      }
      // The module holds an application context rather than an Activity, so the screen must be
      // launched in a new task.
      ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("SETTINGS", "Не удалось открыть настройки Android", e)
    }
  }

  @ReactMethod
  fun test(promise: Promise) {
    // The test is allowed only while the service reports it is running; otherwise the call rejects
    // with LINE_OFF.
    if (!LineState.running) {
      promise.reject("LINE_OFF", "Сначала выйдите на линию")
      return
    }
    // Delivers the "test" action to the already running service through startService.
    ctx.startService(Intent(ctx, DriverLineService::class.java).setAction("test"))
    promise.resolve(true)
  }
}
