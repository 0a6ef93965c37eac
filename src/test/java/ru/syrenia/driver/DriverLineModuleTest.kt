/*
 * Drives the DriverLine module through the phone and server from LineTest. start must save base,
 * token and the enabled flag and bring the service up in the foreground, and every refusal must
 * name its reason and start nothing. A new token drops the stored seen map, and stop clears the
 * saved line. status, settings and setLoud must report, open or switch the expected Android state.
 * The test signal must arrive eight seconds after the call.
 */
package ru.syrenia.driver

import android.Manifest
import android.app.NotificationManager
import android.media.AudioAttributes
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

class DriverLineModuleTest : LineTest() {
  private val prefs get() = LineState.prefs(phone.app)

  @Test
  fun startSavesTheLineAndStartsTheServiceInForeground() {
    assertEquals(true, goOnLine().value)
    assertEquals(base, prefs.getString("base", null))
    assertEquals(TOKEN, prefs.getString("token", null))
    assertTrue(prefs.getBoolean("enabled", false))
    assertTrue(LineState.running)
    assertNotNull(shadowOf(phone.service!!.get()).lastForegroundNotification)
  }

  @Test
  fun eachStartRefusalRejectsAndStartsNothing() {
    // Each refused start must reject with LINE_START and the given message and leave no service.
    // The calls below add one permission at a time, so their order matters.
    fun refused(message: String, address: String = base, token: String = TOKEN) {
      val reply = phone.call("DriverLine", "start", address, token)
      assertEquals("LINE_START", reply.code)
      assertEquals(message, reply.message)
      assertNull(phone.service)
    }
    refused("Нужен HTTPS-адрес сервера", address = base.replace("https:", "http:"))
    refused("Войдите заново", token = "two words")
    // Location has not been granted yet, since goOnLine has not run in this test.
    refused("Разрешите точную геолокацию")
    shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(nm).setNotificationsEnabled(false)
    refused("Включите уведомления приложения в настройках Android")
    shadowOf(nm).setNotificationsEnabled(true)
    // With location and notifications allowed, the start is still refused, with an empty message.
    // None of the refusals saved a token.
    refused("")
    assertFalse(prefs.contains("token"))
  }

  @Test
  fun aChangedTokenDropsSeen() {
    meCode = 500 // the poll fails before it stores "seen"
    goOnLine()
    prefs.edit().putString("seen", "{\"r1\":\"searching\"}").commit()
    // A second start with the same token keeps the seen map written by hand; only the different
    // token below removes it.
    goOnLine()
    assertTrue(prefs.contains("seen"))
    phone.call("DriverLine", "start", base, "other")
    assertFalse(prefs.contains("seen"))
  }

  @Test
  fun stopLeavesTheLineAndStopsTheService() {
    goOnLine()
    assertEquals(true, phone.call("DriverLine", "stop").value)
    assertNull(phone.service)
    assertFalse(LineState.running)
    assertFalse(prefs.contains("token") || prefs.contains("base") || prefs.getBoolean("enabled", true))
  }

  @Test
  fun statusReportsTheLineAndPermissions() {
    goOnLine()
    ShadowSettings.setCanDrawOverlays(true)
    // The key "" comes back false here; settingsOpensTheMatchingScreen maps the same key to the
    // notification policy access screen.
    val expected = mapOf("running" to true, "paused" to false, "overlay" to true, "" to false,
      "notifications" to true, "loud" to false, "batteryExempt" to false)
    assertEquals(expected, phone.call("DriverLine", "status").value)
  }

  @Test
  fun setLoudSwitchesTheOrderChannelToAlarm() {
    phone.call("DriverLine", "setLoud", true)
    val loud = nm.getNotificationChannel(LineState.channel(phone.app))
    // Loud mode must select the alarm channel, which plays as an alarm and vibrates. Switching
    // back selects the normal channel id.
    assertEquals("taxi_orders_v3_alarm_standard", loud.id)
    assertEquals(AudioAttributes.USAGE_ALARM, loud.audioAttributes.usage)
    assertTrue(loud.shouldVibrate() && loud.vibrationPattern.isNotEmpty())
    phone.call("DriverLine", "setLoud", false)
    assertEquals("taxi_orders_v3_normal_standard", LineState.channel(phone.app))
  }

  @Test
  fun settingsOpensTheMatchingScreen() {
    for ((which, action) in listOf("overlay" to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
      "battery" to Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
      "" to Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
      "notifications" to Settings.ACTION_APP_NOTIFICATION_SETTINGS)) {
      assertEquals(true, phone.call("DriverLine", "settings", which).value)
      assertEquals(action, shadowOf(phone.app).nextStartedActivity.action)
    }
  }

  @Test
  fun testSignalIsRefusedOffLineAndElseComesEightSecondsLater() {
    assertEquals("LINE_OFF", phone.call("DriverLine", "test").code)
    goOnLine()
    assertEquals(true, phone.call("DriverLine", "test").value)
    // Timing example: at 7.9 s there is no notice, at 8.0 s it is shown, and after 30 s more it is
    // gone again.
    phone.pass(7_900)
    assertNull(notification("Проверка сигнала"))
    phone.pass(100)
    assertNotNull(notification("Проверка сигнала"))
    phone.pass(30_000)
    assertNull(notification("Проверка сигнала"))
  }
}
