/*
 * Stand-in for the Facebook SDK share module (not the real SDK): only the members the promotion
 * share dialog calls. No Facebook app is here, so the share dialog can show nothing.
 */
package com.facebook.share.widget;

import android.app.Activity;

public class ShareDialog {
    public ShareDialog(Activity activity) {
    }

    /** No Facebook app here: no content can be shown. */
    public static boolean canShow(Class<?> contentType) {
        return false;
    }

    public void show(Object content) {
    }
}
