// Stand-in for the Facebook SDK (not the real SDK): the error its callbacks hand over.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
