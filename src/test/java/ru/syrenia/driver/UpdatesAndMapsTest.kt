/*
 * Tests ApkUpdates and OfflineMaps against the LineTest server. check sets the version the server
 * reports and pauses and resumes the activity so ApkUpdates asks again. It returns the dialog only
 * while it is showing. The map test downloads over HTTPS and finds the file again by its address.
 * It also checks that a refused or failed download leaves only the good file behind.
 */
package ru.syrenia.driver

import android.app.AlertDialog
import android.content.Intent
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class UpdatesAndMapsTest : LineTest() {
  private fun check(versionCode: Int): AlertDialog? {
    latest = JSONObject().put("versionCode", versionCode).put("url", "$base/files/driver.apk")
    phone.activity.pause().resume()
    awaitPoll("/app/android/latest")
    return ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
  }

  @Test
  fun aNewerVersionOffersTheUpdateWhileTheAppIsInFront() {
    // ApkUpdates asks the server only when an https base and a token are saved.
    LineState.prefs(phone.app).edit().putString("base", base).putString("token", TOKEN).commit()
    assertNull(check(1))
    check(2)!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    phone.settle()
    val view = shadowOf(phone.app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, view.action)
    assertEquals("$base/files/driver.apk", view.dataString)
  }

  @Test
  fun mapsAreDownloadedOverHttpsAndFoundAgain() {
    val url = "$base/files/city.map"
    assertNull(phone.call("OfflineMaps", "path", url).value)
    val file = File(phone.call("OfflineMaps", "download", url).await().value as String)
    assertEquals("MAPDATA", file.readText())
    assertEquals(file.path, phone.call("OfflineMaps", "path", url).value)
    assertEquals("Нужен HTTPS-адрес карты", phone.call("OfflineMaps", "download", url.replace("https:", "http:")).message)
    val missing = phone.call("OfflineMaps", "download", "$base/files/gone.map").await()
    assertEquals("MAP_DOWNLOAD" to "Не удалось скачать карту", missing.code to missing.message)
    // Neither the 404 download nor the temporary part files leave anything beside city.map.
    assertEquals(listOf("city.map"), file.parentFile!!.list()!!.toList())
    assertFalse(File(file.parentFile, "gone.map").exists())
  }
}
