// Stand-in for React Native's ReactNativeApplicationEntryPoint: there is no native library to load here.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  fun loadReactNative(context: Context) {}
}
