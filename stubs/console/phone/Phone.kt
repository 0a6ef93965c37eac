// Stand-in for the Android device and the JS half, for the start's console and the tests: boots the
// app under Robolectric as Android does, calls @ReactMethods through the react host with a Promise,
// and runs DriverLineService for the intents that the app starts and stops.
package phone

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import com.facebook.react.bridge.Promise
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import ru.syrenia.driver.DriverLineService
import ru.syrenia.driver.MainActivity
import ru.syrenia.driver.MainApplication

class Phone {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
  var service: ServiceController<DriverLineService>? = null
    private set
  private var startId = 0

  /** Calls Module.method(args…, promise) as the JS bridge does, then lets the device settle. */
  fun call(module: String, method: String, vararg args: Any?): Reply {
    val reply = Reply()
    app.reactHost.callMethod(module, method, args.toList(), reply)
    settle()
    return reply
  }

  /** Runs what is due on the main thread, and starts, restarts or destroys the service as Android would. */
  fun settle() {
    while (true) {
      shadowOf(Looper.getMainLooper()).idle()
      val started: Intent? = shadowOf(app).nextStartedService
      val running = service
      when {
        started != null -> {
          val controller = running ?: Robolectric.buildService(DriverLineService::class.java, started).create()
          service = controller
          controller.withIntent(started).startCommand(0, ++startId)
        }
        running != null && (shadowOf(app).nextStoppedService != null || shadowOf(running.get()).isStoppedBySelf) -> {
          service = null
          running.destroy()
        }
        else -> return
      }
    }
  }

  /** Lets [ms] pass on Robolectric's clock; with [real], in step with real time, while the service polls. */
  fun pass(ms: Long, real: Boolean = false) {
    val step = if (real) 100L else ms
    var left = ms
    while (left > 0) {
      if (real) Thread.sleep(step)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(step, left)))
      settle()
      left -= step
    }
  }

  /** A fix from the GPS provider, taken now on the phone's clock; [time] is its wall-clock time. */
  fun gps(latitude: Double, longitude: Double, time: Long = System.currentTimeMillis()) {
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
      it.latitude = latitude; it.longitude = longitude; it.time = time; it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    settle()
  }

  /** The overlays on screen, as the window manager holds them. */
  fun overlays(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

  class Reply : Promise {
    private val done = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) {
      this.value = value
      done.countDown()
    }

    override fun reject(code: String, message: String?) = reject(code, message, null)

    override fun reject(code: String, message: String?, throwable: Throwable?) {
      this.code = code
      this.message = message
      done.countDown()
    }

    fun await(): Reply = apply { done.await(20, TimeUnit.SECONDS) }

    override fun toString() = if (code != null) "отказ $code: $message" else "= $value"
  }
}
