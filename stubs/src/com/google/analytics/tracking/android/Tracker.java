// Stand-in for Google Analytics v2 (Tracker). trackView only keeps the view name in memory,
// in call order, readable through getTrackedViews(). Sends nothing over the network.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

    private final List<String> trackedViews = new ArrayList<String>();

    Tracker() {
    }

    public void trackView(String appScreen) {
        trackedViews.add(appScreen);
    }

    /** The names passed to trackView, oldest first. The live list, so tests may clear it. */
    public List<String> getTrackedViews() {
        return trackedViews;
    }
}
