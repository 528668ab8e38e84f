/*
 * Runs SDK startup from a provider's onCreate, after the base HiveCoreInitProvider setup. It
 * records the SDK version in Configuration. It registers HiveSdkLifecycle as a listener of both
 * HiveActivity and HiveLifecycle, and marks HiveLifecycle as not standalone. On pre-Lollipop
 * devices it tries to update the Google Play services security provider. It then initializes the
 * shared Universal Image Loader instance.
 */
package com.galvivo.base

import android.os.Build
import android.util.Log

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.google.android.gms.security.ProviderInstaller
import com.galvivo.Const
import com.galvivo.HiveActivity
import com.galvivo.HiveSdkLifecycle
import com.galvivo.standalone.HiveLifecycle
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.QueueProcessingType

class HiveInitProvider : HiveCoreInitProvider() {

    private val TAG = HiveInitProvider::class.java.simpleName

    override fun onCreate(): Boolean {
        super.onCreate()

        Configuration.sdkVersion = Const.HIVE_SDK_VERSION

        HiveActivity.registerHiveActivityLifecycleListeners(HiveSdkLifecycle)
        HiveLifecycle.registerHiveLifecycleListeners(HiveSdkLifecycle)
        HiveLifecycle.isStandAlone = false

        context?.let {
            Log.i(TAG, "$TAG  initialization successful")
            // This runs only below API 21, and any exception is swallowed, so a failed install
            // leaves the existing provider in place and startup continues.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    ProviderInstaller.installIfNeeded(it)
                } catch (e: Exception) {
                }
            }
        }

        val config = ImageLoaderConfiguration.Builder(context)
        // Thread.NORM_PRIORITY is 5, so loader threads run at priority 3.
        config.threadPriority(Thread.NORM_PRIORITY - 2)
        // The memory cache keeps one decoded size per image rather than one per requested size.
        config.denyCacheImageMultipleSizesInMemory()
        // Disk cache file names are MD5 hashes of the image URIs.
        config.diskCacheFileNameGenerator(Md5FileNameGenerator())
        config.diskCacheSize(50 * 1024 * 1024) // 50 MiB
        config.tasksProcessingOrder(QueueProcessingType.FIFO)
        // The ImageLoader singleton must be initialized like this before any image is loaded
        // through it.
        ImageLoader.getInstance().init(config.build())

        // Returns false no matter how the steps above turned out.
        return false
    }
}
