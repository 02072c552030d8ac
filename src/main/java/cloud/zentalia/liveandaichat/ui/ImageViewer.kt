/*
 * Shows an image attachment full screen over a black backdrop, with an animated open and close,
 * pinch zoom and drag pan, and a top bar holding back and download buttons. The `visible` flag
 * drives three animated floats for backdrop fade, content fade and opening scale. Closing sets
 * `dismissing`, which waits out the exit animation before calling `onClose`. Download hands the
 * attachment URL to the system DownloadManager, saving under a cleaned file name in the public
 * Downloads folder.
 */
package cloud.zentalia.liveandaichat.ui

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cloud.zentalia.liveandaichat.R
import cloud.zentalia.liveandaichat.model.MessageAttachment
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

/** Animation duration shared by all opens/closes of the viewer. */
private const val IMAGE_VIEWER_ANIM_MS = 220

/** Full-viewport image viewer with pinch-zoom + drag-pan + download. */
@Composable
fun ImageViewer(
    attachment: MessageAttachment,
    onClose: () -> Unit,
) {
    val context = LocalContext.current

    var visible by remember { mutableStateOf(false) }
    // When the back button / close icon fires we fade/scale back out before
    // delegating to the caller so the dismissal doesn't look abrupt.
    var dismissing by remember { mutableStateOf(false) }
    // Keyed on Unit, this runs once after the first composition, so the animations start from
    // their hidden values (0 alpha, 0.92 scale) instead of appearing already open.
    LaunchedEffect(Unit) { visible = true }

    // Control points (0.16, 1) and (0.3, 1) give an ease-out curve that moves quickly at first and
    // settles gently.
    val easing = remember { CubicBezierEasing(0.16f, 1f, 0.3f, 1f) }
    val animSpec = remember { tween<Float>(IMAGE_VIEWER_ANIM_MS, easing = easing) }
    val backdropAlpha by animateFloatAsState(if (visible) 1f else 0f, animSpec, label = "viewerBackdropAlpha")
    val contentAlpha by animateFloatAsState(if (visible) 1f else 0f, animSpec, label = "viewerContentAlpha")
    // Content grows from 92% to full size while fading in, and shrinks back the same way on exit.
    val openScale by animateFloatAsState(if (visible) 1f else 0.92f, animSpec, label = "viewerOpenScale")

    // Flipping `dismissing` starts the exit animation; onClose runs once it
    // has had time to finish.
    val animatedClose: () -> Unit = remember { { dismissing = true; visible = false } }
    LaunchedEffect(dismissing) {
        if (dismissing) {
            // Waits 220 + 30 = 250 ms, slightly longer than the exit tween, so the fade-out
            // completes before the caller removes the viewer.
            delay(IMAGE_VIEWER_ANIM_MS + 30L)
            onClose()
        }
    }
    // System back runs the same animated close as the back icon rather than dismissing at once.
    BackHandler(onBack = animatedClose)

    // User zoom, kept between 1 and 5, plus pan offsets in pixels applied as translation of the
    // image layer.
    var scale by remember { mutableStateOf(1f) }
    var offsetX by remember { mutableStateOf(0f) }
    var offsetY by remember { mutableStateOf(0f) }

    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = backdropAlpha }
            .background(Color.Black)
            .pointerInput(Unit) {
                // The detector sits on the full-screen Box, so gestures work anywhere; rotation
                // and centroid are ignored, and the lambda reads and writes the delegated state so
                // each event sees current values.
                detectTransformGestures { _, pan, zoom, _ ->
                    val newScale = (scale * zoom).coerceIn(1f, 5f)
                    // Pan only applies while zoomed in; for example scale 1.2 with zoom 0.8 gives
                    // 0.96, coerced to 1, so the offsets reset and the image recentres.
                    if (newScale > 1f) {
                        offsetX += pan.x
                        offsetY += pan.y
                    } else {
                        offsetX = 0f
                        offsetY = 0f
                    }
                    scale = newScale
                }
            },
    ) {
        AsyncImage(
            model = attachment.url,
            contentDescription = attachment.name,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // User zoom is multiplied by the open scale so the open and close animation
                    // works at any zoom; closing at zoom 2 ends at 2 × 0.92 = 1.84.
                    scaleX = scale * openScale
                    scaleY = scale * openScale
                    alpha = contentAlpha
                    translationX = offsetX
                    translationY = offsetY
                },
        )

        // Box stacks children, so this bar is drawn over the top of the image and fades with it.
        Row(
            Modifier
                .fillMaxWidth()
                .graphicsLayer { alpha = contentAlpha }
                .background(Color.Black.copy(alpha = 0.55f))
                .statusBarsPadding()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            IconButton(onClick = animatedClose) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Close",
                    tint = Color.White,
                )
            }
            // Weight 1 fills the space between the two buttons; one line at a fixed 24 dp height
            // keeps long names from growing the bar.
            Text(
                attachment.name,
                color = Color.White,
                fontSize = 14.sp,
                maxLines = 1,
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .weight(1f)
                    .height(24.dp),
            )
            // Download starts straight away and leaves the viewer open.
            IconButton(onClick = { downloadAttachment(context, attachment) }) {
                Icon(Icons.Default.Download, contentDescription = "Download", tint = Color.White)
            }
        }
    }
}

/**
 * Enqueues an attachment download via the system [DownloadManager] and
 * reports the outcome with a toast.
 */
private fun downloadAttachment(context: Context, att: MessageAttachment) {
    // Any exception from parsing the URL, building the request or enqueueing ends up in the
    // failure toast; the success toast only means the download was queued, not finished.
    runCatching {
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse(att.url)).apply {
            setTitle(att.name)
            setDescription(att.name)
            // The attachment name becomes a path under Downloads, so it is cleaned before use.
            setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                sanitiseFilename(att.name),
            )
            setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
            )
            allowScanningByMediaScanner()
        }
        dm.enqueue(request)
        Toast.makeText(context, R.string.lac_download_started, Toast.LENGTH_SHORT).show()
    }.onFailure {
        Toast.makeText(context, R.string.lac_download_failed, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Replaces path separators and reserved characters, trims dots/spaces and caps
 * the length so we never write to an odd location.
 */
private fun sanitiseFilename(name: String): String {
    // Separators and reserved characters become underscores, then leading and trailing dots and
    // spaces are trimmed; "../a:b.png" becomes ".._a_b.png" and then "_a_b.png".
    val cleaned = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim('.', ' ')
    // A name that is empty after cleaning, such as "...", falls back to "attachment"; the
    // 120-character cap can cut off a long name's extension.
    return cleaned.ifEmpty { "attachment" }.take(120)
}
