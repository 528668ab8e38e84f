package com.galvivo.authv4

/**
 * The web view listener of the conflict selection page. It holds its lifecycle ([outer]) so that
 * the provider-logout listeners it hands out can finish the sign-in with the lifecycle's listener.
 */
abstract class ConflictSelectionWebViewCallback(val outer: ConflictSelectionLifecycle) :
    AuthV4WebViewDialog.AuthV4WebViewDialogListener
