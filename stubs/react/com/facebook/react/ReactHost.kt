// Stand-in for React Native's ReactHost: creates each package's native modules once, passes the
// activity's lifecycle to them and calls their @ReactMethods as the JS bridge does.
package com.facebook.react

import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod

class ReactHost(context: Context, packages: List<ReactPackage>) {
  private val reactContext = ReactApplicationContext(context)
  val modules: Map<String, NativeModule> =
    packages.flatMap { it.createNativeModules(reactContext) }.associateBy { it.getName() }

  fun onHostResume() = reactContext.onHostResume()
  fun onHostPause() = reactContext.onHostPause()
  fun onHostDestroy() = reactContext.onHostDestroy()

  fun callMethod(module: String, method: String, args: List<Any?>, promise: Promise) {
    val target = modules.getValue(module)
    target.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
      .invoke(target, *args.toTypedArray(), promise)
  }
}
