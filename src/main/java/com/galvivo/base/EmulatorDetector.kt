/*
 * Checks the build properties first, then installed emulator-player packages, then known device
 * files, and returns the first match or null. Each check stops at its first hit, so cause always
 * names a single reason.
 */
package com.galvivo.base

import android.app.Activity
import android.os.Build
import java.io.File

/**
 * Tells whether the app runs on an emulator, from the build properties, the emulator players'
 * packages and the virtual devices' files. [Emulator.cause] names what matched, e.g.
 * "Build.HARDWARE=goldfish".
 */
class EmulatorDetector(private val activity: Activity) {

    class Emulator(val emulatorName: String, val cause: String)

    /**
     * Because of the Elvis chain, a later check runs only when the earlier ones return null.
     */
    fun checkEmulator(): Emulator? = checkBuild() ?: checkPackages() ?: checkFiles()

    private fun checkBuild(): Emulator? {
        /**
         * Each field is defaulted to "" so that the string tests below never act on null.
         */
        val hardware = Build.HARDWARE ?: ""
        val product = Build.PRODUCT ?: ""
        val model = Build.MODEL ?: ""
        val manufacturer = Build.MANUFACTURER ?: ""
        val fingerprint = Build.FINGERPRINT ?: ""
        /**
         * The branches are tried in order, so a device with hardware goldfish and a generic
         * fingerprint reports "Build.HARDWARE=goldfish".
         */
        return when {
            hardware == "goldfish" || hardware == "ranchu" -> Emulator("AndroidEmulator", "Build.HARDWARE=$hardware")
            manufacturer.contains("Genymotion") -> Emulator("Genymotion", "Build.MANUFACTURER=$manufacturer")
            fingerprint.startsWith("generic") -> Emulator("AndroidEmulator", "Build.FINGERPRINT=$fingerprint")
            model.contains("Android SDK built for") || model == "google_sdk" ->
                Emulator("AndroidEmulator", "Build.MODEL=$model")
            // "sdk_gphone_x86" matches through startsWith("sdk_"); "sdkfoo" does not match.
            product == "sdk" || product.startsWith("sdk_") || product == "google_sdk" ->
                Emulator("AndroidEmulator", "Build.PRODUCT=$product")
            else -> null
        }
    }

    private fun checkPackages(): Emulator? {
        val pm = activity.packageManager
        for ((pkg, name) in PACKAGES) {
            // getPackageInfo throws when the package is absent, and any exception counts as not
            // installed.
            val installed = try {
                pm.getPackageInfo(pkg, 0)
                true
            } catch (e: Exception) {
                false
            }
            if (installed) return Emulator(name, "package=$pkg")
        }
        return null
    }

    private fun checkFiles(): Emulator? {
        for ((path, name) in FILES) {
            if (File(path).exists()) return Emulator(name, "file=$path")
        }
        return null
    }

    private companion object {
        /**
         * The list order is the check order, so the first installed package in it wins.
         */
        val PACKAGES = listOf(
            "com.bluestacks.appmart" to "BlueStacks",
            "com.bignox.app.store.hd" to "Nox",
            "com.microvirt.market" to "MEmu",
            "com.android.ld.appstore" to "LDPlayer",
            "com.mumu.store" to "MuMu",
        )
        /**
         * A path that exists but cannot be seen by the app makes exists() false and is treated as
         * absent.
         */
        val FILES = listOf(
            "/dev/qemu_pipe" to "AndroidEmulator",
            "/dev/socket/qemud" to "AndroidEmulator",
            "/system/bin/nox-prop" to "Nox",
            "/system/bin/microvirtd" to "MEmu",
            "/dev/vboxguest" to "VirtualBox",
        )
    }
}
