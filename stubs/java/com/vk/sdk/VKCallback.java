/*
 * Stand-in for the VK SDK (not the real SDK): only the members the SDK calls.
 */
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<T> {
    void onResult(T result);

    void onError(VKError error);
}
