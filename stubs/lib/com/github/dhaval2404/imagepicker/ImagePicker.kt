// Stand-in for dhaval2404's ImagePicker: the system picker for an image; getFile crops, scales and compresses it.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File

class ImagePicker private constructor(private var activity: Activity?) {
    private val context = activity!!.applicationContext
    private var cropX = 0f
    private var cropY = 0f
    private var maxKb = 0
    private var maxWidth = 0
    private var maxHeight = 0

    fun crop(x: Float, y: Float) = apply { cropX = x; cropY = y }
    fun compress(maxSizeKb: Int) = apply { maxKb = maxSizeKb }
    fun maxResultSize(width: Int, height: Int) = apply { maxWidth = width; maxHeight = height }

    /** Starts the system image picker; the result comes to the activity's onActivityResult. */
    fun start() {
        last = this
        // Asks the system for any image, while the library opens its own picker activity that
        // offers camera or gallery.
        activity!!.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_CODE)
        activity = null
    }

    private fun file(data: Intent?): File? {
        val uri = data?.data ?: return null
        var b = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
        // Crops the centre to the ratio with no user step, while the library shows a crop screen.
        if (cropX > 0 && cropY > 0) {
            val w = minOf(b.width, (b.height * cropX / cropY).toInt()).coerceAtLeast(1)
            val h = minOf(b.height, (b.width * cropY / cropX).toInt()).coerceAtLeast(1)
            b = Bitmap.createBitmap(b, (b.width - w) / 2, (b.height - h) / 2, w, h)
        }
        if (maxWidth > 0 && maxHeight > 0 && (b.width > maxWidth || b.height > maxHeight)) {
            val s = minOf(maxWidth.toFloat() / b.width, maxHeight.toFloat() / b.height)
            b = Bitmap.createScaledBitmap(b, (b.width * s).toInt().coerceAtLeast(1), (b.height * s).toInt().coerceAtLeast(1), true)
        }
        var quality = 100
        var bytes: ByteArray
        do {
            bytes = ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
            quality -= 10
        } while (maxKb > 0 && bytes.size > maxKb * 1024 && quality > 0)
        return File(context.cacheDir, "picked_${System.currentTimeMillis()}.jpg").apply { writeBytes(bytes) }
    }

    companion object {
        const val REQUEST_CODE = 2404
        const val RESULT_ERROR = 64
        private var last: ImagePicker? = null

        fun with(activity: Activity) = ImagePicker(activity)

        /** The image picked for the last start(), made as that request asked; null if there is none. */
        fun getFile(data: Intent?): File? = last?.file(data)
    }
}
