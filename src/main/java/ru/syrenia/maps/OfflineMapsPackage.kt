/*
 * Keeps map files on the device for use without a network, as a React Native module named
 * OfflineMaps. download fetches a map over HTTPS on its own thread into a temporary file and
 * renames it into place. path later finds that map. Both methods turn an address into a file under
 * filesDir/maps the same way, so a map is found again only through an address with the same last
 * path segment.
 */
package ru.syrenia.maps

import android.net.Uri
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.ViewManager
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class OfflineMapsPackage : ReactPackage {
  override fun createNativeModules(c: ReactApplicationContext): List<NativeModule> = listOf(OfflineMapsModule(c))
  override fun createViewManagers(c: ReactApplicationContext): List<ViewManager<*, *>> = listOf()
}

// Файлы карт для работы без сети: filesDir/maps/<последний сегмент адреса>.
class OfflineMapsModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  override fun getName() = "OfflineMaps"

  /**
   * Only the last path segment names the file, so city.map under two different hosts or folders
   * maps to one and the same file.
   */
  private fun file(url: String) = File(File(ctx.filesDir, "maps"), Uri.parse(url).lastPathSegment.orEmpty())

  @ReactMethod
  fun download(url: String, promise: Promise) {
    if (Uri.parse(url).scheme != "https") {
      promise.reject("MAP_DOWNLOAD", "Нужен HTTPS-адрес карты")
      return
    }
    val target = file(url).apply { parentFile!!.mkdirs() }
    Thread {
      // The temp file lives in the target's own folder, so a finished download only needs a
      // rename, and a failed one is deleted without ever appearing under the map's name.
      val part = File.createTempFile("map", ".part", target.parentFile)
      try {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
          // A redirect is not followed, so a 3xx answer falls outside 200..299 and is rejected
          // like any other failed download.
          connection.instanceFollowRedirects = false
          connection.connectTimeout = 7_000
          connection.readTimeout = 7_000
          if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
          connection.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
        } finally {
          connection.disconnect()
        }
        if (!part.renameTo(target)) throw IOException("rename")
        promise.resolve(target.absolutePath)
      } catch (e: Exception) {
        part.delete()
        promise.reject("MAP_DOWNLOAD", "Не удалось скачать карту", e)
      }
    }.start()
  }

  @ReactMethod
  fun path(url: String, promise: Promise) {
    val map = file(url)
    promise.resolve(if (map.isFile) map.absolutePath else null)
  }
}
