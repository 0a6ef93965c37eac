// Stand-in for React Native's ReactActivityDelegate: passes the activity's lifecycle to the react host.
package com.facebook.react

import android.os.Bundle

open class ReactActivityDelegate(private val activity: ReactActivity?, mainComponentName: String?) {
  private val host get() = (activity!!.application as ReactApplication).reactHost

  /** Loads the app: the react host, and with it each package's native modules, is made on first use. */
  open fun onCreate(savedInstanceState: Bundle?) { host }
  open fun onResume() = host.onHostResume()
  open fun onPause() = host.onHostPause()
  open fun onDestroy() = host.onHostDestroy()
}
