/*
 * Stand-in for the Tencent QQ SDK (not the real SDK): only the members the SDK calls.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
