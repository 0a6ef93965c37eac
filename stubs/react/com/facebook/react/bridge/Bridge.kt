// Stand-in for React Native's bridge types that the native modules use.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import java.util.concurrent.CopyOnWriteArrayList

interface NativeModule {
  fun getName(): String
}

interface LifecycleEventListener {
  fun onHostResume()
  fun onHostPause()
  fun onHostDestroy()
}

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

open class ReactContext(base: Context) : ContextWrapper(base) {
  private val listeners = CopyOnWriteArrayList<LifecycleEventListener>()

  fun addLifecycleEventListener(listener: LifecycleEventListener) { listeners.add(listener) }
  fun onHostResume() = listeners.forEach { it.onHostResume() }
  fun onHostPause() = listeners.forEach { it.onHostPause() }
  fun onHostDestroy() = listeners.forEach { it.onHostDestroy() }
}

class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext)

/**
 * The context argument is dropped here, unlike React Native, where the module keeps it and
 * getReactApplicationContext returns it.
 */
abstract class ReactContextBaseJavaModule(context: ReactApplicationContext) : NativeModule

/** A plain map: it prints its keys and values. */
class WritableMap : LinkedHashMap<String, Any?>() {
  fun putBoolean(key: String, value: Boolean) { put(key, value) }
}

object Arguments {
  /**
   * Gives a plain LinkedHashMap, unlike React Native, which gives a native-backed
   * WritableNativeMap.
   */
  fun createMap() = WritableMap()
}
