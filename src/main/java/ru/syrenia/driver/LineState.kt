/*
 * Holds process-wide flags, opens the "driver_line" preferences and builds the order notification
 * channel that the module and service share.
 */
package ru.syrenia.driver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

// Общее состояние между Service и JS.
object LineState {
  /**
   * Volatile so that a write from one thread is seen by readers on other threads without locking.
   */
  @Volatile var running = false
  // Показан ли UI прямо сейчас.
  @Volatile var visible = false

  fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("driver_line", Context.MODE_PRIVATE)

  /**
   * Creates or refreshes the channel on every call and returns its id.
   */
  fun channel(c: Context): String {
    // Android before API 26 has no channels, so a fixed id is returned and nothing is created.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "legacy"
    val loud = prefs(c).getBoolean("loud", false)
    val nm = c.getSystemService(NotificationManager::class.java)
    val dnd = nm.isNotificationPolicyAccessGranted
    // The id encodes both settings, for example loud=true and dnd=false gives
    // "taxi_orders_v3_alarm_standard". This yields four possible ids, so a settings change creates
    // a new channel, because Android keeps the sound of an existing channel.
    val id = "taxi_orders_v3_${if (loud) "alarm" else "normal"}_${if (dnd) "priority" else "standard"}"
    val sound = AudioAttributes.Builder()
      .setUsage(if (loud) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()
    val ch = NotificationChannel(
      id,
      if (loud) "Заказы · громкий сигнал" else "Заказы",
      NotificationManager.IMPORTANCE_HIGH
    )
    ch.description = "Новые заказы и изменения поездки во время работы на линии"
    ch.enableVibration(true)
    ch.vibrationPattern = longArrayOf(0, 500, 250, 500)
    ch.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
    ch.setSound(
      RingtoneManager.getDefaultUri(if (loud) RingtoneManager.TYPE_ALARM else RingtoneManager.TYPE_NOTIFICATION),
      sound
    )
    if (dnd) ch.setBypassDnd(true) // обходит «Не беспокоить» только с разрешением Policy Access
    nm.createNotificationChannel(ch)
    return id
  }
}
