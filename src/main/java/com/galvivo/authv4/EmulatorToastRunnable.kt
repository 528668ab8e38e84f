/*
 * When run, copies the emulator's detection cause to the clipboard under the label
 * "EmulatorDetector" and shows the emulator's name in a long toast.
 */
package com.galvivo.authv4

import android.app.Activity
import android.widget.Toast
import com.galvivo.base.Android
import com.galvivo.base.EmulatorDetector

internal class EmulatorToastRunnable(
    private val activity: Activity,
    private val emulator: EmulatorDetector.Emulator
): Runnable {
    override fun run() {
        Android.copyToClipboard(activity, "EmulatorDetector", emulator.cause)
        Toast.makeText(activity, emulator.emulatorName, Toast.LENGTH_LONG)
            .show()
    }
}
