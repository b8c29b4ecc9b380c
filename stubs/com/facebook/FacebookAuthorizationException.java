/*
 * Stand-in for the Facebook SDK's refused-sign-in exception (sign-in service, not rebuilt).
 */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
