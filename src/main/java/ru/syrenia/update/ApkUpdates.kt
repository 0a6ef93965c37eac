/*
 * Offers a newer APK while the activity is in front. resume reads the saved base and token, asks
 * base/app/android/latest on a single background thread, and compares the answer's versionCode
 * with the installed one. A newer version with an HTTPS link is posted to the main thread, where
 * show opens at most one dialog, and only if pause has not come in the meantime. pause closes the
 * dialog, and close stops the background thread, so these calls follow the activity's lifecycle.
 */
package ru.syrenia.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject
import ru.syrenia.driver.LineState

// Проверка новой версии APK, пока приложение на экране.
class ApkUpdates(private val activity: Activity) {
  private val handler = Handler(Looper.getMainLooper())
  private val executor = Executors.newSingleThreadExecutor()
  @Volatile private var inFront = false
  private var dialog: AlertDialog? = null

  fun resume() {
    inFront = true
    val prefs = LineState.prefs(activity)
    val base = prefs.getString("base", "").orEmpty()
    val token = prefs.getString("token", "").orEmpty()
    if (!base.startsWith("https://") || token.isEmpty()) return
    executor.execute {
      try {
        val connection = URL("$base/app/android/latest").openConnection() as HttpURLConnection
        val latest = try {
          connection.instanceFollowRedirects = false
          connection.connectTimeout = 7_000
          connection.readTimeout = 7_000
          connection.setRequestProperty("Authorization", "Bearer $token")
          // A non-2xx answer ends the check quietly, and the finally below still disconnects.
          if (connection.responseCode !in 200..299) return@execute
          JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
          connection.disconnect()
        }
        val url = latest.getString("url")
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        @Suppress("DEPRECATION")
        val installed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        // With versionCode 1 installed, an answer of 1 shows nothing and an answer of 2 shows the
        // dialog. A non-HTTPS link is never offered.
        if (latest.getLong("versionCode") > installed && url.startsWith("https://")) handler.post { show(url) }
      } catch (_: Exception) {
      }
    }
  }

  private fun show(url: String) {
    // Пока шла проверка, приложение ушло в фон или диалог уже открыт.
    if (!inFront || dialog != null) return
    dialog = AlertDialog.Builder(activity)
      .setTitle("Доступна новая версия")
      .setPositiveButton("Обновить") { _, _ -> activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
      .setNegativeButton("Позже", null)
      .setOnDismissListener { dialog = null }
      .show()
  }

  fun pause() {
    inFront = false
    dialog?.dismiss()
  }

  fun close() {
    executor.shutdownNow()
  }
}
