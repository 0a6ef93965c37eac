/*
 * Starts the application: it lazily builds the React host from the autolinked packages plus two
 * packages added by hand. onCreate sets the New Architecture release level, loads React Native and
 * then notifies Expo's lifecycle dispatcher, which also receives configuration changes.
 */
package ru.syrenia.driver

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory
import java.util.Locale
import ru.syrenia.maps.OfflineMapsPackage

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access rather than at construction, by which time the application context is
   * available.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this)
          .packages
          .apply {
            // Packages that cannot be autolinked yet can be added manually here
            add(DriverLinePackage())
            // These packages are not autolinked, so they are added by hand to the autolinked list.
            add(OfflineMapsPackage())
          },
    )
  }

  override fun onCreate() {
    super.onCreate()
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          // Uppercasing with Locale.ROOT keeps the enum name independent of the device language;
          // an unknown name falls back to STABLE.
          ReleaseLevel.valueOf("stable".uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    // The release level is set before React Native is loaded.
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
