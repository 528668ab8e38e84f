/*
 * Stand-in for Google Play services (common.api) (not the real SDK): only the members the SDK calls. 
 */
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int CANCELED = 16;
    public static final int SIGN_IN_CANCELLED = 12501;

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SUCCESS: return "SUCCESS";
            case SIGN_IN_REQUIRED: return "SIGN_IN_REQUIRED";
            case CANCELED: return "CANCELED";
            case SIGN_IN_CANCELLED: return "SIGN_IN_CANCELLED";
            default: return "unknown status code: " + statusCode;
        }
    }
}
