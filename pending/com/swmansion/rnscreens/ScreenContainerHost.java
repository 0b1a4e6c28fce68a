package com.swmansion.rnscreens;

import android.app.Activity;

import com.facebook.react.bridge.ReactContext;

import java.util.List;

/**
 * Container contract: keeps its screens, adds and removes them, and is told when it is destroyed.
 */
public interface ScreenContainerHost extends g_2, n_2 {
  List getScreens();

  void addScreen(m_2 screen);

  void removeScreen(m_2 screen);

  void onContainerDestroy();

  Activity getActivity();

  k_2 getScreenStack();

  ReactContext getReactContext();
}
