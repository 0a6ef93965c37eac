/*
 * Checks the app shell under Robolectric. The application and activity start with AppTest's theme
 * and with exactly the DriverLine and OfflineMaps modules. Back finishes the activity on a recent
 * SDK but only moves the task to the back on SDK 30. Pausing the activity clears
 * LineState.visible.
 */
package ru.syrenia.driver

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import phone.Phone

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun startOpensMainActivityWithThemeAndModules() {
    assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
    val phone = Phone()
    assertEquals(R.style.AppTheme, phone.activity.get().themeResId)
    assertEquals(setOf("DriverLine", "OfflineMaps"), phone.app.reactHost.modules.keys)
  }

  @Test
  fun backMovesToBackgroundOnAndroid11AndLowerOnly() {
    val recent = Robolectric.setupActivity(MainActivity::class.java)
    recent.onBackPressed()
    assertFalse(shadowOf(recent).isTaskMovedToBack)
    assertTrue(recent.isFinishing)
    // SDK_INT is patched to 30 for this block only and set back to 35 in finally, so the tests
    // that follow run with 35.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    try {
      val old = Robolectric.setupActivity(MainActivity::class.java)
      old.onBackPressed()
      assertTrue(shadowOf(old).isTaskMovedToBack)
      assertFalse(old.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
  }

  @Test
  fun hostLifecycleSetsVisibility() {
    val activity = Phone().activity
    assertTrue(LineState.visible)
    activity.pause()
    assertFalse(LineState.visible)
    activity.resume()
  }
}
