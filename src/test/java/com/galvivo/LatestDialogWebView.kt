/*
 * Searches the latest dialog's view tree depth first and returns the first WebView in child order;
 * the !! fail when none is found.
 */
package com.galvivo

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.shadows.ShadowDialog

/** The web page in the SDK's latest dialog. */
fun latestDialogWebView(): WebView = webView(ShadowDialog.getLatestDialog().window!!.decorView)!!

private fun webView(v: View): WebView? =
    v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }
