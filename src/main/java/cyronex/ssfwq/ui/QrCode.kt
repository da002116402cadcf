/*
 * Encodes a string as a 512 by 512 black-on-white QR bitmap, with the text taken as UTF-8 and a
 * one-module margin.
 */
package cyronex.ssfwq.ui

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** 生成访问链接的二维码位图（黑码白底）。 */
fun generateQrCode(url: String): Bitmap {
    val size = 512
    val matrix = QRCodeWriter().encode(
        url, BarcodeFormat.QR_CODE, size, size,
        mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1),
    )
    // Pixels run row by row: index i is column i % size and row i / size, so index 513 maps to
    // matrix cell (1, 1).
    val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
