// Stand-in for React Native's ViewManager: no view is managed here.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
