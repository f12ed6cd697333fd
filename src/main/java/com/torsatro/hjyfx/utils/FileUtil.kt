package com.torsatro.hjyfx.utils

import android.graphics.Bitmap
import android.os.Environment
import java.io.File
import java.io.FileOutputStream

object FileUtil {

    /**
     * Saves bitmap as a PNG file in the pictures folder and returns the file.
     */
    fun saveBitmapToFile(bitmap: Bitmap): File {
        @Suppress("DEPRECATION")
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        dir.mkdirs()
        val file = File(dir, "IMG_${System.currentTimeMillis()}.png")
        // use closes the file even when compress throws. PNG is lossless, so 100 is only a
        // required argument.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
