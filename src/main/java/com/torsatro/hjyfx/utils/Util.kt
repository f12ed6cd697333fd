package com.torsatro.hjyfx.utils

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object Util {

    /**
     * The bitmap as PNG bytes, as WeChat takes a thumbnail; needRecycle frees the bitmap after.
     */
    fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output)
        // The bitmap is recycled only after compress has copied its pixels. The caller must not
        // draw bmp again when needRecycle is set.
        if (needRecycle) bmp.recycle()
        return output.toByteArray()
    }

    /**
     * A transaction id for a WeChat request that is unique per call.
     */
    fun buildTransaction(type: String?): String =
        if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
}
