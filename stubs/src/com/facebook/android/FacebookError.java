// Stand-in for the Facebook Android SDK (FacebookError): an error. The stand-in Facebook never
// raises it.
package com.facebook.android;

/**
 * Unlike the SDK class, it carries no message, error type or error code.
 */
public class FacebookError extends RuntimeException {
}
