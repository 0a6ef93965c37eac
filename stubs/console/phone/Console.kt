// Stand-in for the phone and the JS half at the start (stubs/phone.sh): runs the app under
// Robolectric and reads typed lines from standard input. After each line it prints what changed.
package phone

import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import ru.syrenia.driver.MainActivity

@RunWith(RobolectricTestRunner::class)
class Console {
  private val phone = Phone()
  private var activity = phone.activity
  private val nm = phone.app.getSystemService(NotificationManager::class.java)

  private fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else listOf()

  private fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

  private fun button(view: View, text: String) = views(view).filterIsInstance<Button>().find { it.text.toString() == text }

  private fun screens() = phone.overlays() + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

  private fun notices() = nm.activeNotifications.associate { n ->
    n.id to "${n.notification.extras.getCharSequence("android.title")} | ${n.notification.extras.getCharSequence("android.text")}"
  }

  private fun run(words: List<String>) {
    when (words[0]) {
      "grant" -> shadowOf(phone.app).grantPermissions(words[1].let { if ('.' in it) it else "android.permission.$it" })
      "allow-overlay" -> ShadowSettings.setCanDrawOverlays(true)
      "gps" -> phone.gps(words[1].toDouble(), words[2].toDouble())
      "home" -> activity.pause().stop()
      "open" -> activity = if (activity.get().isDestroyed) Robolectric.buildActivity(MainActivity::class.java).setup() else activity.restart().resume()
      "back" -> {
        activity.get().onBackPressed()
        if (activity.get().isFinishing) activity.pause().stop().destroy()
        else if (shadowOf(activity.get()).isTaskMovedToBack) activity.pause().stop()
      }
      "tap" -> screens().firstNotNullOf { button(it, words.drop(1).joinToString(" ")) }.performClick()
      "wait" -> phone.pass((words[1].toDouble() * 1000).toLong(), real = true)
      else -> {
        val (module, method) = words[0].split('.')
        // Only exactly "true" or "false" becomes a Boolean. Every other word, numbers included,
        // reaches the method as a String, whereas the React Native bridge passes JS numbers as
        // numbers.
        val args = words.drop(1).map { it.toBooleanStrictOrNull() ?: it }
        println(phone.call(module, method, *args.toTypedArray()).await())
      }
    }
    phone.settle()
  }

  @Test
  fun console() {
    println("phone ready: MainActivity in front. Commands: Module.method args, grant, allow-overlay, gps, home, open, back, tap, wait, quit")
    while (true) {
      print("> ")
      val line = readlnOrNull()?.trim() ?: break
      if (line == "quit") break
      if (line.isEmpty() || line.startsWith("#")) continue
      val notices = notices()
      val screens = screens().associateWith { texts(it) }
      val service = phone.service
      try {
        run(line.split(Regex("\\s+")))
      } catch (e: Exception) {
        println("error: ${(e.cause ?: e)}")
      }
      if (service == null && phone.service != null) println("  service started")
      if (service != null && phone.service == null) println("  service stopped")
      val now = notices()
      now.forEach { (id, text) -> if (notices[id] != text) println("  notification $id: $text") }
      (notices.keys - now.keys).forEach { println("  notification $it removed") }
      val shown = screens().associateWith { texts(it) }
      shown.forEach { (view, texts) -> if (view !in screens) println("  shown: ${texts.joinToString(" | ")}") }
      screens.forEach { (view, texts) -> if (view !in shown) println("  hidden: ${texts.joinToString(" | ")}") }
      generateSequence { shadowOf(phone.app).nextStartedActivity }.forEach { println("  activity started: ${it.action} ${it.data ?: it.component?.className}") }
    }
  }
}
