/*
 * Runs DriverLineService against the fake server from LineTest and checks what the driver sees.
 * Each test sets the JSON that /me, /rides or /ride-issues will answer and goes on line. It then
 * waits for a poll with awaitPoll and reads notifications by title, or the text of the ongoing
 * notice. The tests cover the new order alert and the order of requests, expiring offers and
 * changes to the driver's own rides, which ride issues notify, how a session ends, location
 * posting, and the overlay shown in the background.
 */
package ru.syrenia.driver

import android.app.Notification
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

class DriverLineServiceTest : LineTest() {
  /**
   * UTC timestamps with milliseconds and an offset, used for server_time, offer_expires_at and
   * created_at.
   */
  private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

  /**
   * Prices are in kopecks, so 35000 shows as 350 ₽ in an alert title. Extra pairs add fields such
   * as driver_id or offer_expires_at.
   */
  private fun ride(id: String, status: String, kopecks: Int, vararg more: Pair<String, Any>) =
    JSONObject(mapOf("id" to id, "order_number" to id, "status" to status, "price_kopecks" to kopecks,
      "server_time" to iso.format(Date()), *more))

  /**
   * Builds a cancel issue on ride r1, created age ms ago (60 s by default). Its order number
   * equals its id, and its actor is the dispatcher unless stated.
   */
  private fun issue(id: String, actor: String = "dispatcher", age: Long = 60_000L) =
    JSONObject(mapOf("id" to id, "ride_id" to "r1", "kind" to "cancel", "actor_role" to actor, "reason_label" to "Причина",
      "created_at" to iso.format(Date(System.currentTimeMillis() - age)), "snapshot" to mapOf("order_number" to id)))

  private fun titles() = shadowOf(nm).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

  @Test
  fun pollAlertsANewOrderAndUpdatesTheOngoingNotice() {
    rides = JSONArray().put(ride("r1", "searching", 35000))
    goOnLine()
    // The first three requests after going on line must be /me, /ride-issues and
    // /driver/heartbeat, in that order, each with the bearer token.
    val asked = List(3) { requests.poll(15, TimeUnit.SECONDS)!! }.map { it.url.encodedPath + " " + it.headers["Authorization"] }
    assertEquals(listOf("/me", "/ride-issues", "/driver/heartbeat").map { "$it Bearer $TOKEN" }, asked)
    awaitPoll()
    val alert = notification("⚡ Новый заказ: 350 ₽")!!
    assertTrue(alert.flags and Notification.FLAG_INSISTENT != 0)
    assertEquals("На связи · нет свежего GPS", ongoingText())
    // After /rides, nothing more has been asked yet.
    assertNull(requests.poll())
  }

  @Test
  fun pollAlertsOnceWithdrawsOffersAndReportsOwnRides() {
    val inSeconds = { s: Long -> iso.format(Date(System.currentTimeMillis() + s * 1000)) }
    // r1 and r6 are open orders and alert. r2's offer ended a second ago, so it does not alert.
    // r3's offer runs 20 s more and alerts as a personal offer. r4, r5 and r7 already belong to
    // driver d1.
    rides = JSONArray().put(ride("r1", "searching", 35000))
      .put(ride("r2", "searching", 10000, "offer_expires_at" to inSeconds(-1)))
      .put(ride("r3", "searching", 50000, "offer_expires_at" to inSeconds(20)))
      .put(ride("r4", "accepted", 30000, "driver_id" to "d1"))
      .put(ride("r5", "accepted", 40000, "driver_id" to "d1"))
      .put(ride("r6", "searching", 20000))
      .put(ride("r7", "riding", 60000, "driver_id" to "d1"))
    goOnLine()
    awaitPoll()
    val first = notification("⚡ Новый заказ: 350 ₽")
    assertNull(notification("⚡ Персонально вам: 100 ₽"))
    assertNotNull(notification("⚡ Персонально вам: 500 ₽"))
    assertNotNull(notification("⚡ Новый заказ: 200 ₽"))
    // Second poll: r1 stays and keeps its very same notification. r6 disappears, so its alert is
    // withdrawn. r4 is cancelled and r5 has its price confirmed, and neither may show a generic
    // update notice.
    rides = JSONArray().put(rides[0]).put(rides[2]).put(rides[6])
      .put(ride("r4", "cancelled", 30000, "driver_id" to "d1"))
      .put(ride("r5", "accepted", 40000, "driver_id" to "d1", "price_confirmed" to true))
    awaitPoll()
    assertSame(first, notification("⚡ Новый заказ: 350 ₽"))
    assertNull(notification("⚡ Новый заказ: 200 ₽"))
    assertNotNull(notification("Заказ отменён"))
    assertNotNull(notification("Пассажир подтвердил цену"))
    assertNull(notification("Заказ обновлён"))
    // Passing 21 s moves beyond r3's expiry, so its alert goes while r1's stays.
    phone.pass(21_000)
    assertNull(notification("⚡ Персонально вам: 500 ₽"))
    assertNotNull(notification("⚡ Новый заказ: 350 ₽"))
  }

  @Test
  fun issuesNotifyFreshOnesNotByTheDriverAtMostThreeAndNeverTwice() {
    // Issue 1 comes from the driver and issue 2 is 25 h old, so neither notifies. Of the fresh
    // issues 3 to 6, only 3, 4 and 5 are shown. The second poll shows none of them again, even
    // after cancelAll.
    issues = JSONArray().put(issue("1", actor = "driver")).put(issue("2", age = 25 * 3_600_000L))
      .put(issue("3")).put(issue("4")).put(issue("5")).put(issue("6"))
    goOnLine()
    awaitPoll()
    assertEquals(listOf("3", "4", "5").map { "Заказ №$it · Отмена" }, titles().filter { it!!.startsWith("Заказ №") }.sorted())
    nm.cancelAll()
    awaitPoll()
    assertEquals(listOf<String>(), titles().filter { it!!.startsWith("Заказ №") })
  }

  @Test
  fun sessionEndsOn401OtherRoleOrOfflineAndAFailureShowsNoConnection() {
    // Each case must stop the service and clear token and base. The fields are put back after each
    // case so the next one starts from a working /me.
    for (end in listOf({ meCode = 401 }, { me.put("role", "passenger") }, { me.put("online", false) })) {
      end()
      goOnLine()
      awaitPoll("/me")
      assertNull(phone.service)
      assertNull(LineState.prefs(phone.app).getString("token", null) ?: LineState.prefs(phone.app).getString("base", null))
      meCode = 200
      me.put("role", "driver").put("online", true)
    }
    // A 500 from /me does not end the session: the service stays and the ongoing notice reports no
    // connection.
    meCode = 500
    goOnLine()
    awaitPoll("/me")
    assertNotNull(phone.service)
    assertEquals("Нет связи · повторяем подключение", ongoingText())
  }

  @Test
  fun aFreshFixIsPostedToTheServer() {
    phone.pass(16_000) // the location is sent at most every 15 s of uptime
    goOnLine()
    phone.gps(47.71, 40.21, time = 1_797_000_000_000L)
    val posted = JSONObject(awaitRequest("/driver/location").body!!.utf8())
    // The posted body carries the fix's wall-clock time in ms as fixAt, not the phone's uptime.
    assertEquals("{\"latitude\":47.71,\"longitude\":40.21,\"fixAt\":1797000000000}", posted.toString())
    awaitPoll()
    assertEquals("На связи · GPS актуален", ongoingText())
  }

  @Test
  fun overlayShowsOnlyInBackgroundWithPermissionAndItsButtonsWork() {
    goOnLine()
    fun signal(): List<String> {
      phone.call("DriverLine", "test")
      phone.pass(8_000)
      return phone.overlays().map { (it as LinearLayout).getChildAt(0) }.map { (it as TextView).text.toString() }
    }
    fun tap(text: String) = phone.overlays().single().touchables.first { (it as Button).text == text }.performClick()
    ShadowSettings.setCanDrawOverlays(true)
    // With the activity in front, no overlay appears, even with the permission.
    assertEquals(listOf<String>(), signal())
    phone.activity.pause()
    ShadowSettings.setCanDrawOverlays(false)
    // In the background the overlay also needs the permission.
    assertEquals(listOf<String>(), signal())
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(listOf("Проверка сигнала"), signal())
    tap("Скрыть · выключить сигнал")
    // The hide button closes the overlay and removes the signal notification.
    assertEquals(listOf<Any>(), phone.overlays())
    assertNull(notification("Проверка сигнала"))
    signal()
    tap("Открыть заказ")
    assertEquals(listOf<Any>(), phone.overlays())
    // The open button closes the overlay and starts MainActivity.
    assertEquals(MainActivity::class.java.name, shadowOf(phone.app).nextStartedActivity.component!!.className)
    signal()
    phone.pass(25_000)
    // An overlay left alone is gone 25 s after it appeared.
    assertEquals(listOf<Any>(), phone.overlays())
  }
}
