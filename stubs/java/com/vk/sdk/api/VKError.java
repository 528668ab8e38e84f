/*
 * Stand-in for the VK SDK (not the real SDK): only the members the SDK calls.
 */
package com.vk.sdk.api;

public class VKError {
    public static final int VK_CANCELED = -102;

    public final int errorCode;
    public final String errorMessage;

    public VKError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() { return "VKError{" + errorCode + ", " + errorMessage + "}"; }
}
