/*
 * Registers DriverLineModule as the only native module of this package and adds no view managers.
 */
package ru.syrenia.driver

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class DriverLinePackage : ReactPackage {
  override fun createNativeModules(c: ReactApplicationContext): List<NativeModule> = listOf(DriverLineModule(c))
  override fun createViewManagers(c: ReactApplicationContext): List<ViewManager<*, *>> = listOf()
}
