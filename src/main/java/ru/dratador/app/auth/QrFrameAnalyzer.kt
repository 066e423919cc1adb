package ru.dratador.app.auth

import android.os.Handler
import android.os.Looper
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * CameraX analyser: decodes a QR from the frame's luminance (Y) plane with zxing and hands the
 * invite code [decoder] finds to [onScanned] on the main thread, once.
 */
internal class QrFrameAnalyzer(
    private val decoder: QrInviteDecoder,
    private val onScanned: (String) -> Unit,
) : ImageAnalysis.Analyzer {
    /**
     * onScanned is posted here so it runs on the main thread, whatever thread CameraX analyses on.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Volatile so a later frame, possibly on another thread, sees an earlier delivery and stops.
     */
    @Volatile
    private var delivered = false

    override fun analyze(image: ImageProxy) {
        // The frame is closed whatever happens, or CameraX sends no further frames.
        image.use {
            if (delivered) return
            // A QR that is not an invite link counts as no result, so scanning goes on.
            val code = decode(it)?.let(decoder::decode) ?: return
            delivered = true
            main.post { onScanned(code) }
        }
    }

    private fun decode(image: ImageProxy): String? {
        val plane = image.planes.firstOrNull() ?: return null
        // duplicate() leaves the plane buffer's own position untouched; rewind() then reads it
        // from the start.
        val buffer = plane.buffer.duplicate().apply { rewind() }
        val luminance = ByteArray(buffer.remaining()).also { buffer.get(it) }
        // Rows are rowStride bytes apart; only the first width bytes of each are the picture.
        val source = PlanarYUVLuminanceSource(
            luminance, plane.rowStride, image.height, 0, 0, image.width, image.height, false,
        )
        return try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (_: ReaderException) {
            // No QR in this frame (or an unreadable one): wait for the next.
            null
        }
    }
}
