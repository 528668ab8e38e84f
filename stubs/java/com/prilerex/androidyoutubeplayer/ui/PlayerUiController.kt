/*
 * Stand-in for the bundled web YouTube player (not the real library): the controls' interface.
 * Kotlin, because implementers overload showUi with a non-null Boolean beside this one.
 */
package com.prilerex.androidyoutubeplayer.ui

interface PlayerUiController {
    fun showUi(visible: Boolean?): PlayerUiController
}
