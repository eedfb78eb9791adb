/*
 * Offers two ways to share the fixed URL. One is a plain-text send intent whose message is
 * share_zumo_message formatted with URL. The other is a QR code bitmap that encodes the same URL.
 */
package com.meldavel.zumostep

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object ZumoStepSharing {
    const val URL = "https://app-share.example/"

    fun createShareIntent(context: Context): Intent =
        Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_zumo_message, URL))
        }

    /**
     * The same sizePixels is passed as both width and height, but the bitmap takes the returned
     * matrix's own dimensions.
     */
    fun createQrCode(sizePixels: Int): Bitmap {
        val matrix =
            QRCodeWriter().encode(
                URL,
                BarcodeFormat.QR_CODE,
                sizePixels,
                sizePixels,
                mapOf(
                    EncodeHintType.MARGIN to 4,
                    EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                )
            )
        // Walks the matrix row by row; with width 200, offset 450 maps to x 50, y 2.
        val pixels = IntArray(matrix.width * matrix.height)
        for (offset in pixels.indices) {
            val x = offset % matrix.width
            val y = offset / matrix.width
            // Set modules become opaque black, and all other cells opaque white.
            pixels[offset] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
