// Stands in for react-native-screens' internals (an npm package with no Maven artifact) that
// ScreenContainerHost names: the fragment-holder and event-dispatcher contracts (with none of their
// members called here), a screen and a screen stack as plain views.
package com.swmansion.rnscreens

import android.content.Context
import android.view.ViewGroup
import com.facebook.react.bridge.ReactContext

interface FragmentHolder

interface ScreenEventDispatcher

open class Screen(context: ReactContext?) : ViewGroup(context) {
  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
}

open class ScreenStack(context: Context?) : ViewGroup(context) {
  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
}
