/*
 * Watermarks an image by copying the background onto a new ARGB_8888 bitmap of the same size, then
 * drawing the foreground centred horizontally and flush with the bottom edge.
 */
package com.torsatro.hjyfx.utils

import android.graphics.Bitmap
import android.graphics.Canvas

object BitmapUtil {

    /**
     * 水印工具 ，底部居中
     */
    fun combineBitmap(background: Bitmap, foreground: Bitmap): Bitmap {
        val backgroundWidth = background.width
        val backgroundHeight = background.height
        val foregroundWidth = foreground.width
        val foregroundHeight = foreground.height
        val newBitmap = Bitmap.createBitmap(
            backgroundWidth,
            backgroundHeight,
            Bitmap.Config.ARGB_8888
        )
        val cv = Canvas(newBitmap)
        cv.drawBitmap(background, 0f, 0f, null)
        // For example, a 1080x1920 background and a 200x100 foreground put the foreground at (440,
        // 1820); a larger foreground gets negative offsets and is clipped.
        cv.drawBitmap(
            foreground,
            (backgroundWidth - foregroundWidth) / 2f,
            (backgroundHeight - foregroundHeight).toFloat(),
            null
        )
        cv.save()
        cv.restore()
        return newBitmap
    }


}
