// Stand-in for the Facebook Android SDK (DialogError): a dialog failure carrying only a
// message. The stand-in Facebook never raises it.
package com.facebook.android;

public class DialogError extends Throwable {

    public DialogError(String message) {
        super(message);
    }
}
