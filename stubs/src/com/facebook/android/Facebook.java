// Stand-in for the Facebook Android SDK (Facebook). No network and no dialog: authorize
// succeeds at once with a made-up access token, and request() only records its parameters
// and answers with a small JSON string.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Facebook {

    // Static, because the app creates a new Facebook object for every share.
    private static final List<Bundle> POSTS = new ArrayList<Bundle>();

    private final String appId;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void authorize(Activity activity, String[] permissions, int activityCode,
            DialogListener listener) {
        Bundle values = new Bundle();
        values.putString("access_token", "stand-in-token-" + appId);
        values.putString("expires_in", "0");
        // The token only reaches the listener; the SDK would also keep it on this Facebook object.
        listener.onComplete(values);
    }

    public String request(String graphPath, Bundle parameters, String httpMethod) {
        POSTS.add(new Bundle(parameters));
        return "{\"id\":\"" + POSTS.size() + "\"}";
    }

    /** Copies of the parameters of every request() call, oldest first. Live, so tests may clear it. */
    public static List<Bundle> getPosts() {
        return POSTS;
    }
}
