// Stand-in for the Facebook Android SDK (FacebookError): an error carrying only a message.
// The stand-in Facebook never raises it.
package com.facebook.android;

public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
