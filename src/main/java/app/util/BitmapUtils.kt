/*
 * Image helpers for loading a picture from a content URI at reduced size, and for saving a bitmap
 * as JPEG under a size limit. decodeSampledBitmap first reads only the image bounds, asks
 * calculateSampleSize for inSampleSize, then decodes again from a fresh stream.
 */
package app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object BitmapUtils {
    /**
     * Takes the smaller of the rounded height and width ratios. For example, 4000x3000 against
     * 1000x1000 gives ratios 4 and 3, so the result is 3. It returns 1 when the image already
     * fits.
     */
    fun calculateSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int) : Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val heightRatio = Math.round(height.toFloat() / reqHeight.toFloat())
            val widthRatio = Math.round(width.toFloat() / reqWidth.toFloat())

            inSampleSize = if (heightRatio < widthRatio) {
                heightRatio
            } else {
                widthRatio
            }
        }

        return inSampleSize
    }

    fun compressToFile(imageSizeKB: Int, inImage: Bitmap, file: File) {
        var imageSizeKB = imageSizeKB
        val oneKB = 1 * 1024
        imageSizeKB *= oneKB
        var currentSize = imageSizeKB

        val outputStream = ByteArrayOutputStream()
        var quality = 90

        // currentSize starts equal to the limit, so the loop runs at least once. Quality steps 80,
        // 70 and so on down to 0, and the last attempt is written even if it is still over the
        // limit.
        while(currentSize >= imageSizeKB && quality > 5) {
            try {
                outputStream.flush()
                // reset drops the previous attempt's bytes so that the size measures only the
                // current compression.
                outputStream.reset()
            }
            catch(e: IOException) {
                e.printStackTrace()
            }
            quality -= 10

            inImage.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            currentSize = outputStream.toByteArray().size
        }

        try {
            FileOutputStream(file).use { fos ->
                fos.write(outputStream.toByteArray())
                fos.flush()
            }
        }
        catch(e: IOException) {
            e.printStackTrace()
        }
    }

    fun decodeSampledBitmap(context: Context, selectedImage: Uri, reqWidth: Int, reqHeight: Int) : Bitmap? {

        var bitmap: Bitmap? = null
        try {
            val imageStream = context.contentResolver.openInputStream(selectedImage)

            //Decode image size only
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeStream(imageStream, null, options)
            BitmapFactory.decodeFile(selectedImage.path, options)
            options.inSampleSize =
                calculateSampleSize(options, reqWidth, reqHeight)
            imageStream!!.close()
            // The bounds pass consumed the first stream, so the image is opened again for the full
            // decode. Any exception leaves the result null.
            val imageStream2 = context.contentResolver.openInputStream(selectedImage)
            //Decode image with inSampleSize
            options.inJustDecodeBounds = false
            bitmap = BitmapFactory.decodeStream(imageStream2, null, options)
            imageStream2?.close()
        }
        catch (e: Exception) {

            e.printStackTrace()

        }
        return bitmap
    }
}
