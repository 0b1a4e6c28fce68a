/*
 * Contract for a host of Screen objects: callers add and remove screens, read the raw list, and
 * reach the host's Activity, ScreenStack and ReactContext.
 */
package com.swmansion.rnscreens;

import android.app.Activity;

import com.facebook.react.bridge.ReactContext;

import java.util.List;

public interface ScreenContainerHost extends FragmentHolder, ScreenEventDispatcher {
  List getScreens();

  void addScreen(Screen screen);

  void removeScreen(Screen screen);

  void onContainerDestroy();

  Activity getActivity();

  ScreenStack getScreenStack();

  ReactContext getReactContext();
}
