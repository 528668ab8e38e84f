/*
 * Lets the user pick an image from the gallery or take one with the camera, then shrinks, rotates
 * and compresses it and hands it to a listener as a base64 string. Each public entry launches a
 * HiveUiActivity with a lifecycle object that starts the external picker in onCreate, receives its
 * answer in onActivityResult and then finishes the activity. Both flows pass the image URI to
 * getPictureCallback, which reads size and orientation, decodes at a reduced density, rotates
 * through getRotatedBitmap and compresses through getByteArrFromBitmap. An isInProgress flag lets
 * onDestroy report a failure only when neither a launch error nor a picker result has reached the
 * listener.
 */
package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.DisplayMetrics
import android.widget.Toast
import androidx.core.content.FileProvider
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Resource
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale

object HivePicture {
    /**
     * Callback for both picker flows; on success the result is a default ResultAPI and the string
     * is the encoded image, otherwise the string is null.
     */
    interface HivePictureResultListener {
        fun onHivePictureResult(result: ResultAPI, base64encodeString: String?)
    }

    /**
     * Access the gallery to easily photo into base64 string picture
     *
     * @param[maxLongSize] in pixels
     * @param[outputFileType]
     * output image file type that for bitmap [Bitmap.CompressFormat]; if blank or unknown, JPEG is used.<br></br>
     * @param[quality] output image file quality <br></br>
     * @param[listener] will be called listener listener of Get Picture Result <br></br>
     */
    fun getPictureFromGallery(maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) {
        // The host activity is HiveActivity.recentActivity; everything below runs inside the
        // launched HiveUiActivity, which is finished on every path.
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            private val REQUEST_CODE_PICK_FROM_ALBUM = 41392
            // Stays true until a result or a launch error has been sent, so that onDestroy can
            // tell whether the listener still needs a failure.
            private var isInProgress = true
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                val intent = Intent(Intent.ACTION_PICK)
                // This directory MIME type asks ACTION_PICK for a list of images, and the picker
                // answers with a content URI.
                intent.type = "vnd.android.cursor.dir/image"
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    activity.startActivityForResult(intent, REQUEST_CODE_PICK_FROM_ALBUM)
                } catch (e: Exception) {
                    // Cleared before finish() so that the onDestroy that follows does not send a
                    // second failure.
                    isInProgress = false
                    e.printStackTrace()
                    Toast.makeText(activity, Resource.getString("hive_social_allow_camera_album"), Toast.LENGTH_SHORT).show()
                    listener.onHivePictureResult(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery, e.localizedMessage), null)
                    activity.finish()
                }
            }

            override fun onDestroy(activity: Activity) {
                // Covers the activity being destroyed before onActivityResult ran, for example
                // when the picker never returned.
                if (isInProgress) {
                    listener.onHivePictureResult(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery, "HiveUiActivity destroy"), null)
                }
                super.onDestroy(activity)
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                // Cleared first, so that the finish() at the end cannot trigger the destroy-time
                // failure callback.
                isInProgress = false
                LoggerImpl.i("ALBUM ExternalStorageState : " + Environment.getExternalStorageState())
                val builder = StringBuilder()
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        val mImageCaptureUri = data?.data
                        // A RESULT_OK without a URI is turned into an exception, so it is reported
                        // through the same failure path as decode errors.
                        if (data == null || mImageCaptureUri == null) throw Exception("ALBUM Intent data is null")

                        builder.append(getPictureCallback(activity, mImageCaptureUri, maxLongSize, outputFileType, quality))
                        listener.onHivePictureResult(ResultAPI(), builder.toString())
                    } catch (e: Exception) {
                        LoggerImpl.i("ALBUM Failed : " + e.localizedMessage)
                        listener.onHivePictureResult(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery, e.localizedMessage), null)
                    }
                } else {
                    LoggerImpl.i(null, "ALBUM Canceled : ")
                    // Any result code other than RESULT_OK, not only RESULT_CANCELED, is reported
                    // as CANCELED.
                    listener.onHivePictureResult(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery), null)
                }
                activity.finish()
            }
        })
    }

    /**
     * Access camera to easily take picture into base64 string picture
     *
     * @param[maxLongSize] in pixels
     * @param[outputFileType]
     * output image file type that for bitmap [Bitmap.CompressFormat]; if blank or unknown, JPEG is used.<br></br>
     * @param[quality] output image file quality <br></br>
     * @param[listener] will be called listener listener of Get Picture Result <br></br>
     */
    fun getPictureFromCamera(maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) {
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            private val REQUEST_CODE_PICK_FROM_CAMERA = 51712
            private var isInProgress = true
            // Set in onCreate; it is replaced in onActivityResult by a file URI for the same temp
            // file.
            lateinit var mImageCaptureUri: Uri
            lateinit var imageTemp: File
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)

                try {
                    // The temp file lives in the app's external files directory; if this throws,
                    // imageTemp stays uninitialized, which the cleanup checks below rely on.
                    imageTemp = File.createTempFile("tmp_", ".jpeg", activity.getExternalFilesDir(null))
                    if (android.os.Build.VERSION.SDK_INT >= 24) {
                        mImageCaptureUri = FileProvider.getUriForFile(activity, activity.applicationContext.packageName + ".provider", imageTemp)
                    } else {
                        mImageCaptureUri = Uri.fromFile(imageTemp)
                    }

                    // Extra cleanup on top of the explicit deletes in the failure, destroy and
                    // result paths.
                    imageTemp.deleteOnExit()
                    val intent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                    // With EXTRA_OUTPUT the camera writes the full image into the temp file, so
                    // the result Intent is not read.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri)
                    activity.startActivityForResult(intent, REQUEST_CODE_PICK_FROM_CAMERA)
                } catch (e: Exception) {
                    isInProgress = false
                    e.printStackTrace()
                    Toast.makeText(activity, Resource.getString("hive_social_allow_camera_album"), Toast.LENGTH_SHORT).show()
                    listener.onHivePictureResult(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera, e.localizedMessage), null)
                    // Needed because createTempFile may have thrown before imageTemp was assigned.
                    if (::imageTemp.isInitialized) imageTemp.delete()
                    activity.finish()
                }
            }

            override fun onDestroy(activity: Activity) {
                if (isInProgress) {
                    // Removes the temp file when the camera never reported back.
                    if (::imageTemp.isInitialized) imageTemp.delete()
                    listener.onHivePictureResult(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera, "HiveUiActivity destroy"), null)
                }
                super.onDestroy(activity)
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                isInProgress = false
                val builder = StringBuilder()

                // The file scheme routes getPictureCallback into its path-based branch (decodeFile
                // and ExifInterface); a FileProvider content URI would go to the MediaStore query
                // instead.
                mImageCaptureUri = Uri.fromFile(imageTemp)

                if (resultCode == Activity.RESULT_OK) {
                    try {
                        builder.append(getPictureCallback(activity, mImageCaptureUri, maxLongSize, outputFileType, quality))
                        listener.onHivePictureResult(ResultAPI(), builder.toString())
                    } catch (e: Exception) {
                        LoggerImpl.i("Camera Capture Failed : " + e.localizedMessage)
                        listener.onHivePictureResult(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera, e.localizedMessage), null)
                    }
                } else {
                    LoggerImpl.i(null, "Camera Capture Canceled : ")
                    listener.onHivePictureResult(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera), null)
                }

                // Runs on success, failure and cancel alike, so the temp image is removed before
                // the activity finishes.
                val f = File(mImageCaptureUri.path)
                LoggerImpl.d("file.exists() : " + f.exists())
                LoggerImpl.d("file.delete() : " + f.delete())
                activity.finish()
            }
        })
    }

    /**
     * @param[uri] picture uri (content or file scheme)<br></br>
     * @param[maxLongSize] in pixels<br></br>
     * @param[outputFileType]
     * output image file type that for bitmap [Bitmap.CompressFormat]; if blank or unknown, JPEG is used.<br></br>
     * @param[quality] output image file quality <br></br>
     * @return the encoded image as a base64 string
     */
    fun getPictureCallback(activity: Activity, uri: Uri, maxLongSize: Int, outputFileType: String, quality: Int): String {
        LoggerImpl.i(uri.toString())

        // Rotation in degrees (0, 90, 180 or 270), filled by whichever scheme branch runs.
        var orientation = 0
        var mimeType: String? = ""
        var realPathSize: Long = 0

        val options = BitmapFactory.Options()
        val reqScale: Int
        var exif: ExifInterface? = null

        // A URI without a scheme becomes "", matches neither branch and throws "unknwon uri
        // scheme."
        val uriScheme = uri.scheme ?: ""

        // Content URIs, such as those from the gallery picker, get their orientation in degrees
        // straight from the MediaStore ORIENTATION column.
        if (uriScheme.contains("content")) {
            val projections =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        arrayOf(MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.DISPLAY_NAME,
                                MediaStore.Images.ImageColumns.TITLE, MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.ORIENTATION,
                                MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT)
                    } else {
                        arrayOf(MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.DISPLAY_NAME,
                                MediaStore.Images.ImageColumns.TITLE, MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.ORIENTATION)
                    }

            // A null cursor throws "not found image.", which the callers report as a failure.
            activity.contentResolver.query(uri, projections, null, null, null)?.use { cur ->
                cur.moveToFirst()

                // Reads from the first row; the orientation value already holds degrees, so no
                // EXIF conversion is needed here.
                realPathSize = cur.getLong(cur.getColumnIndex(MediaStore.Images.Media.SIZE))
                mimeType = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.MIME_TYPE))
                orientation = cur.getInt(cur.getColumnIndex(MediaStore.Images.Media.ORIENTATION))
            } ?: throw Exception("not found image.")

            // No decode has touched options yet, so this reads only the image bounds from the
            // stream into outWidth and outHeight.
            if (options.outWidth == 0 || options.outHeight == 0) {
                activity.contentResolver.openInputStream(uri)?.use { inputStream ->
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeStream(inputStream, null, options)
                }
            }
        } else if (uriScheme.contains("file")) {
            // Bounds-only decode; BitmapFactory sets outWidth and outHeight to -1 when the file
            // cannot be decoded.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(uri.path, options)

            // EXIF supplies the rotation tag and backup dimensions for file URIs such as the
            // camera temp file.
            exif = ExifInterface(uri.path ?: "")
            orientation = getDegreeFromOrientation(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))

            val outImageWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
            val outImageHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)

            // Replaces the -1 that a failed bounds decode leaves behind with the EXIF size, or 0
            // when the tag is missing.
            if (options.outWidth == -1) options.outWidth = outImageWidth
            if (options.outHeight == -1) options.outHeight = outImageHeight
        } else {
            throw Exception("unknwon uri scheme.$uri")
        }

        LoggerImpl.i("Bitmap original w : " + options.outWidth + " h :" + options.outHeight)

        // Scale down through density so the longer side fits the requested size
        reqScale = Math.min(MAX_SIZE, Math.max(maxLongSize, 1))
        val f = reqScale.toFloat()

        // reqScale is maxLongSize clamped to 1..MAX_SIZE; for a 4000x3000 image and maxLongSize
        // 1024, scaleW 0.256 and scaleH 0.341 give scale 0.256, so the longer side sets the limit.
        val scaleW = f / options.outWidth
        val scaleH = f / options.outHeight
        val scale = Math.min(scaleW, scaleH)
        // Shrinking is done through density: with inDensity 10000 and inTargetDensity 2560 the
        // decoder outputs about 1024x768. When scale is 1 or more the image is left at its
        // original size and never enlarged.
        if (scale < 1) {
            options.inDensity = 10000
            options.inTargetDensity = (options.inDensity * scale).toInt()
        }
        // Must be reset, or the next decode would again return only bounds and no bitmap.
        options.inJustDecodeBounds = false

        // ContentResolver opens both content and file URIs, so one decode path serves both
        // branches; a null bitmap falls through to the "invalid bitmap." exception.
        activity.contentResolver.openInputStream(uri).use { fis ->
            var bitmap = BitmapFactory.decodeStream(fis, null, options)
            fis?.close()
            val dm = DisplayMetrics()
            val wm = activity.windowManager
            wm.defaultDisplay.getMetrics(dm)
            if (bitmap != null) {
                // Setting the screen density keeps the scaled bitmap from being rescaled when it
                // is drawn.
                bitmap.density = dm.densityDpi

                LoggerImpl.i("Bitmap (w:" + bitmap.width + ", h:" + bitmap.height + ") " + bitmap.rowBytes * bitmap.height +
                        " bytes, Density : " + bitmap.density + " Picture Orientation is " + orientation)
                // Rotation comes after scaling, so only the smaller bitmap is transformed.
                if (orientation != 0) bitmap = getRotatedBitmap(bitmap, orientation)

                val outputImageByte = getByteArrFromBitmap(bitmap, outputFileType, quality)
                // NO_WRAP keeps the base64 output on a single line with no newline characters.
                return String(Base64.encode(outputImageByte, Base64.NO_WRAP))
            }
        }
        throw Exception("invalid bitmap.")
    }

    /**
     * Maps the requested type name, case-insensitively, to a CompressFormat; "JPG" and "JPEG" both
     * give JPEG, and blank or unknown names keep JPEG.
     */
    private fun getByteArrFromBitmap(bitmap: Bitmap?, outputFileType: String, quality: Int): ByteArray? {
        var outputFormat = CompressFormat.JPEG

        if (!outputFileType.isBlank()) {
            when (outputFileType.uppercase(Locale.US)) {
                "JPG" -> outputFormat = CompressFormat.JPEG
                "JPEG" -> outputFormat = CompressFormat.JPEG
                "PNG" -> outputFormat = CompressFormat.PNG
                "WEBP" -> outputFormat = CompressFormat.WEBP
            }
        }

        // Quality is clamped, so 150 becomes 100 and -5 becomes 0; PNG is lossless and ignores it.
        val outputQuality = quality.coerceIn(0, 100)

        // A null bitmap yields null bytes rather than an exception.
        if (bitmap == null) return null

        var outputImageByte: ByteArray? = null
        try {
            // An IOException leaves outputImageByte null, so null is returned; any other exception
            // returns an empty array.
            ByteArrayOutputStream().use { outputStream ->
                bitmap.compress(outputFormat, outputQuality, outputStream)
                outputImageByte = outputStream.toByteArray()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            return byteArrayOf()
        }
        return outputImageByte
    }


    /**
     * Rotates around the bitmap's centre and returns the new bitmap; with 0 degrees or a null
     * input the argument comes back unchanged.
     */
    private fun getRotatedBitmap(bitmap: Bitmap?, degrees: Int): Bitmap? {
        if (degrees != 0 && bitmap != null) {
            val m = Matrix()
            // The pivot is the centre, and createBitmap then shifts the result so it starts at the
            // origin, which for 90 or 270 degrees swaps width and height.
            m.setRotate(degrees.toFloat(), bitmap.width.toFloat() / 2, bitmap.height.toFloat() / 2)
            try {
                val converted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
                // The source is recycled only when a separate bitmap came back, because the caller
                // keeps only the returned reference.
                if (bitmap != converted) {
                    bitmap.recycle()
                    return converted
                }
            } catch (e: OutOfMemoryError) {
                // On OutOfMemoryError the unrotated original is returned, so the caller still gets
                // an image.
                LoggerImpl.i("getRotatedBitmap Failed. out if Memory")
            }
        }
        return bitmap
    }

    /**
     * Turns the EXIF orientation tag into clockwise degrees; mirrored, transposed or undefined
     * values map to 0 and leave the image unrotated.
     */
    private fun getDegreeFromOrientation(exifOrientation: Int): Int {
        var degrees = 0
        when (exifOrientation) {
            ExifInterface.ORIENTATION_NORMAL -> degrees = 0
            ExifInterface.ORIENTATION_ROTATE_90 -> degrees = 90
            ExifInterface.ORIENTATION_ROTATE_180 -> degrees = 180
            ExifInterface.ORIENTATION_ROTATE_270 -> degrees = 270
        }
        return degrees
    }

    /**
     * Upper bound in pixels for the long side, applied even when the caller requests more.
     */
    private val MAX_SIZE = 8192
}
