/*
 * Shows a QR scanning screen that either streams the back camera into a preview and hands its
 * frames to an analyzer, or, without camera permission, offers a button to request it. A
 * manual-entry action is shown in both cases. CameraPermissionQrScanner holds the permission
 * state: it reads it from the system on first composition, updates it from the request result, and
 * passes it down to QrScannerScreen. CameraPreview binds a preview and an image-analysis use case
 * to the current lifecycle owner and unbinds them when it leaves composition. Scanned strings
 * reach the caller through onScanned.
 */
package ru.dratador.app.auth

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import ru.dratador.app.BuildConfig
import java.util.concurrent.Executors

@Composable
fun QrScannerScreen(
    permissionGranted: Boolean,
    requestPermission: () -> Unit,
    onScanned: (String) -> Unit,
    manualFallback: () -> Unit,
    modifier: Modifier = Modifier
) {
    AuthScaffold(
        title = "Наведи камеру на QR",
        eyebrow = "Приглашение"
    ) {
            // When this is false, CameraPreview is never composed, so no camera provider is
            // requested or bound.
            if (permissionGranted) {
                CameraPreview(
                    onScanned = onScanned,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(300.dp)
                        .clip(RoundedCornerShape(24.dp))
                )
                Text(
                    "QR распознается автоматически",
                    color = Color.White.copy(alpha = 0.72f)
                )
            } else {
                Text(
                    "Камера нужна только для QR. Можно продолжить и без неё.",
                    color = Color.White.copy(alpha = 0.72f)
                )
                AuthPrimaryButton("Разрешить камеру", onClick = requestPermission)
            }
            // This sits outside the if/else, so manual entry is offered whether or not the camera
            // is shown.
            AuthQuietAction("Ввести код вручную", onClick = manualFallback)
    }
}

@Composable
fun CameraPermissionQrScanner(
    onScanned: (String) -> Unit,
    manualFallback: () -> Unit
) {
    val context = LocalContext.current
    // The system check runs only once, when this is first remembered; after that, the value
    // changes only through the launcher callback below.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        granted = isGranted
    }
    // Keyed on the launcher, so the lambda passed down keeps the same identity across
    // recompositions while the launcher stays the same.
    val requestCameraPermission = remember(permissionLauncher) {
        { permissionLauncher.launch(Manifest.permission.CAMERA) }
    }
    QrScannerScreen(
        permissionGranted = granted,
        requestPermission = requestCameraPermission,
        onScanned = onScanned,
        manualFallback = manualFallback
    )
}

@Composable
private fun CameraPreview(
    onScanned: (String) -> Unit,
    modifier: Modifier
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered so the view that AndroidView hosts is the same instance whose surfaceProvider
    // feeds the preview use case.
    val previewView = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    // A single thread means frames are analyzed one at a time, off the main thread.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    val decoder = remember { QrInviteDecoder(BuildConfig.AUTH_LINK_HOST) }

    // The factory returns the remembered view instead of creating one, which ties the displayed
    // view to the bound preview.
    AndroidView(
        factory = { previewView },
        modifier = modifier
    )

    // Binds the camera once the provider is ready; unbinds and stops analysis when the effect leaves.
    DisposableEffect(lifecycleOwner, previewView) {
        var providerRef: ProcessCameraProvider? = null
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // Set only in onDispose and read only in the listener, and both run on the main thread.
        var disposed = false
        // The listener runs on the main executor, which is the thread the binding code in this
        // block runs on. It binds nothing once the effect has left.
        cameraProviderFuture.addListener({
            if (disposed) return@addListener
            // Any exception from get() or from binding is swallowed here, so the preview simply
            // stays empty with no error surfaced.
            runCatching {
                providerRef = cameraProviderFuture.get()
                val preview = Preview.Builder().build().apply {
                    setSurfaceProvider(previewView.surfaceProvider)
                }
                // With KEEP_ONLY_LATEST, frames that arrive while the analyzer is busy are
                // replaced by the newest one rather than queued, so slow decoding causes lag but
                // no backlog.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .also { imageAnalysis ->
                        imageAnalysis.setAnalyzer(
                            analysisExecutor,
                            QrFrameAnalyzer(decoder = decoder, onScanned = onScanned)
                        )
                    }

                // The provider is process-wide, so this clears any use cases it already had bound
                // before binding these two.
                providerRef?.unbindAll()
                providerRef?.bindToLifecycle(
                    lifecycleOwner,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    analysis
                )
            }
        }, ContextCompat.getMainExecutor(context))

        // If the effect leaves before the provider future completes, providerRef is still null and
        // nothing is unbound here; the listener then binds nothing.
        onDispose {
            disposed = true
            providerRef?.unbindAll()
            // Interrupts any analysis that is running and drops queued frames, so onScanned is not
            // called from new work after disposal.
            analysisExecutor.shutdownNow()
        }
    }
}
