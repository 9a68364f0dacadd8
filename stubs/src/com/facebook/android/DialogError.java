// Stand-in for the Facebook Android SDK (DialogError): a dialog failure. The stand-in Facebook
// never raises it.
package com.facebook.android;

/**
 * Unlike the SDK class, it carries no error code or failing URL.
 */
public class DialogError extends Throwable {
}
