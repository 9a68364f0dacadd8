// Stand-in for Google Analytics v2 (GAServiceManager). dispatch() does nothing, since the
// stand-in Tracker queues nothing to send.
package com.google.analytics.tracking.android;

public class GAServiceManager {

    private static final GAServiceManager INSTANCE = new GAServiceManager();

    private GAServiceManager() {
    }

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    public void dispatch() {
    }
}
