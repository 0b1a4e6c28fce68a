package com.uxcam.screenaction.models;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A collected view that a screen action targets, held weakly so it can leave the hierarchy.
 */
public class UXCamView {
    private final WeakReference<View> view;
    private final boolean responsive;

    public UXCamView(View view, boolean responsive) {
        this.view = new WeakReference<>(view);
        this.responsive = responsive;
    }

    public WeakReference<View> getView() { return view; }
    public boolean isResponsive() { return responsive; }

    public boolean isScrollableUp() { View v = view.get(); return v != null && v.canScrollVertically(-1); }
    public boolean isScrollableDown() { View v = view.get(); return v != null && v.canScrollVertically(1); }
    public boolean isScrollableLeft() { View v = view.get(); return v != null && v.canScrollHorizontally(-1); }
    public boolean isScrollableRight() { View v = view.get(); return v != null && v.canScrollHorizontally(1); }
}
