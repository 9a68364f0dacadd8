/*
 * Registers empty Robolectric shadows for TabHost and TabHost.TabSpec, so the app's tabs use the
 * framework's own tab views.
 */
package ch.draveren;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost and TabSpec shadows only record tab specs and build no tab views;
 * these shadows override nothing, so the app's tabs run on Android's real TabHost.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
