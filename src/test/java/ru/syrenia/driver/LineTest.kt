/*
 * Base class for the service, module and update tests. Before each test it starts an HTTPS server
 * with a new self-signed localhost certificate and then a new Phone. After each test it destroys
 * any running service and closes the server. Every request the server receives goes into requests,
 * which awaitRequest and awaitPoll read in order. Tests change the answer fields between polls.
 */
package ru.syrenia.driver

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import phone.Phone

/**
 * The module's start accepts this token, while DriverLineModuleTest shows that one with a space is
 * refused.
 */
const val TOKEN = "eyJhbGci.OiJIUzI1-_~+/Ng=="

/** The phone, and the dispatch server in process over HTTPS, serving what the fields hold. */
@RunWith(RobolectricTestRunner::class)
abstract class LineTest {
  lateinit var phone: Phone
  private val server = MockWebServer()
  val requests = LinkedBlockingQueue<RecordedRequest>()
  /**
   * These fields are volatile because the server's dispatcher thread reads them while the test
   * thread changes them.
   */
  @Volatile var meCode = 200
  @Volatile var me = JSONObject().put("id", "d1").put("role", "driver").put("online", true)
  @Volatile var rides = JSONArray()
  @Volatile var issues = JSONArray()
  @Volatile var latest = JSONObject()
  /**
   * The trailing slash is trimmed so that base plus "/me" has a single slash.
   */
  val base get() = server.url("/").toString().trimEnd('/')
  val nm get() = phone.app.getSystemService(NotificationManager::class.java)!!

  @Before
  fun boot() {
    val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    val tls = HandshakeCertificates.Builder().heldCertificate(certificate)
      .addTrustedCertificate(certificate.certificate).build()
    // This trust becomes the default for every HttpsURLConnection in the JVM, so the app's own
    // connections accept the server's certificate.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.sslSocketFactory())
    server.useHttps(tls.sslSocketFactory())
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse {
        requests.add(request)
        return when (request.url.encodedPath) {
          "/me" -> MockResponse(meCode, body = me.toString())
          "/rides" -> MockResponse(body = rides.toString())
          "/ride-issues" -> MockResponse(body = issues.toString())
          "/driver/heartbeat", "/driver/location" -> MockResponse(body = "{}")
          "/app/android/latest" -> MockResponse(body = latest.toString())
          "/files/city.map" -> MockResponse(body = "MAPDATA")
          else -> MockResponse(404)
        }
      }
    }
    server.start()
    phone = Phone()
  }

  @After
  fun shutDown() {
    phone.service?.destroy()
    server.close()
  }

  fun goOnLine(): Phone.Reply {
    shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    return phone.call("DriverLine", "start", base, TOKEN)
  }

  fun awaitRequest(path: String): RecordedRequest =
    generateSequence { requests.poll(15, TimeUnit.SECONDS) }.take(40).first { it.url.encodedPath == path }

  /** Waits for the service to fetch [path] in its poll, then for that poll's results on the main thread. */
  fun awaitPoll(path: String = "/rides") {
    awaitRequest(path)
    // This fixed second lets the service finish handling the response before the main looper is
    // run.
    Thread.sleep(1_000)
    phone.settle()
  }

  fun notification(title: String): Notification? =
    shadowOf(nm).allNotifications.find { it.extras.getString(Notification.EXTRA_TITLE) == title }

  fun ongoingText() = shadowOf(nm).getNotification(4100)?.extras?.getString(Notification.EXTRA_TEXT)
}
