package pr.com.prono.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.core.content.IntentCompat
import com.yalantis.ucrop.UCropActivity
import com.yalantis.ucrop.view.UCropView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

// uCrop's cropper reused for a video: a trim strip picks the span, frames
// decoded from the video replace the preview, and the crop comes back as
// corners in fractions of the frame together with the trimmed span.
class VideoCrop : UCropActivity() {

    companion object {
        // The video to trim.
        const val EXTRA_VIDEO = "pr.com.prono.video"
        // The video's frame size, used to size the decoded frames.
        const val EXTRA_FRAME_W = "pr.com.prono.frame_w"
        const val EXTRA_FRAME_H = "pr.com.prono.frame_h"
        // The longest span the trim may keep.
        const val EXTRA_MAX_SPAN = "pr.com.prono.max_span"
        // Three corners of the crop (top-left, top-right, bottom-left) as
        // fractions of the frame — a FloatArray extra.
        const val RESULT_QUAD = "pr.com.prono.quad"
        /**
         * Start and end of the kept span, in the same milliseconds the trim bar reports.
         */
        const val RESULT_START = "pr.com.prono.start"
        const val RESULT_END = "pr.com.prono.end"
    }

    /**
     * Stays null when the layout has no trim strip. In that case a crop falls through to uCrop's
     * own handling.
     */
    private var trim: TrimBar? = null
    private var retriever: MediaMetadataRetriever? = null
    private var frameW = 0
    private var frameH = 0
    /**
     * A single thread runs decodes one at a time. Release is queued here too, so it never runs
     * during a decode.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    // The instant last asked for; a decode that finishes for an older one is
    // not shown. -1 once the screen is closing.
    private val wanted = AtomicLong(-1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = IntentCompat.getParcelableExtra(intent, EXTRA_VIDEO, Uri::class.java) ?: return
        frameW = intent.getIntExtra(EXTRA_FRAME_W, 0)
        frameH = intent.getIntExtra(EXTRA_FRAME_H, 0)
        // The trim strip is hidden until shown here; without it there is no trimming.
        val strip = findViewById<View>(R.id.prono_trim) ?: return
        val seek = findViewById<TrimBar>(R.id.prono_trim_bar) ?: return
        val a = findViewById<TextView>(R.id.prono_trim_a)
        val b = findViewById<TextView>(R.id.prono_trim_b)
        strip.visibility = View.VISIBLE

        trim = seek
        // Colours follow uCrop's theme; the active colour may come with the intent.
        seek.line = getColor(com.yalantis.ucrop.R.color.ucrop_color_progress_wheel_line)
        seek.ink = getColor(com.yalantis.ucrop.R.color.ucrop_color_widget)
        seek.active = intent.getIntExtra(
            "com.yalantis.ucrop.UcropColorControlsWidgetActive", seek.ink
        )
        seek.onChange = {
            a.text = count(seek.a)
            b.text = count(seek.b)
        }
        seek.onSeek = { ms -> show(ms) }
        a.setOnClickListener { seek.widenStart() }
        b.setOnClickListener { seek.widenEnd() }

        val r = MediaMetadataRetriever()
        // Without a readable video there are no frames to show, and the retriever is let go.
        if (runCatching { r.setDataSource(this, uri) }.isFailure) {
            runCatching { r.release() }
            return
        }
        retriever = r
        val ms = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull() ?: 1000L
        seek.setup(ms, intent.getLongExtra(EXTRA_MAX_SPAN, Long.MAX_VALUE))
    }

    // Milliseconds as minutes and seconds.
    private fun count(ms: Long): String {
        // For example, 75500 ms gives 75 s, shown as "1:15".
        val s = ms / 1000
        return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
    }

    // Decodes the frame at an instant off the UI thread and shows it in the cropper.
    private fun show(ms: Long) {
        // Each queued decode reads the newest instant when it runs, not the one it was queued for.
        wanted.set(ms)
        worker.execute {
            val at = wanted.get()
            if (at < 0) return@execute
            // Milliseconds become microseconds: 1500 ms is 1500000 µs.
            val frame = runCatching { frameAt(retriever ?: return@runCatching null, at * 1000) }
                .getOrNull() ?: return@execute
            runOnUiThread {
                // A newer request has been made since; this frame is stale.
                if (wanted.get() != at) return@runOnUiThread
                val cropper = findViewById<UCropView>(com.yalantis.ucrop.R.id.ucrop)
                    ?.cropImageView ?: return@runOnUiThread
                // Matching the drawable's own size keeps the crop geometry unchanged.
                val d = cropper.drawable ?: return@runOnUiThread
                val sized = if (frame.width != d.intrinsicWidth ||
                    frame.height != d.intrinsicHeight
                ) Bitmap.createScaledBitmap(
                    frame, d.intrinsicWidth, d.intrinsicHeight, true
                ) else frame
                cropper.setImageBitmap(sized)
            }
        }
    }

    // A frame at `us` microseconds, sized by the video's frame size.
    private fun frameAt(r: MediaMetadataRetriever, us: Long): Bitmap? =
        VideoExport.frame(r, us, max(frameW, max(frameH, 2)))

    // On crop, maps the crop rectangle's corners back into the drawable's
    // pixels and returns them as fractions, together with the trimmed span.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val seek = trim
        if (item.itemId == com.yalantis.ucrop.R.id.menu_crop && seek != null) {
            val view = findViewById<UCropView>(com.yalantis.ucrop.R.id.ucrop) ?: return true
            val cropper = view.cropImageView
            val d = cropper.drawable ?: return true
            val rect = view.overlayView.cropViewRect
            // Inverting the image transform carries the crop corners back into
            // the drawable's own pixels.
            val inverse = Matrix()
            // A matrix that cannot be inverted leaves the screen open without a result.
            if (!cropper.imageMatrix.invert(inverse)) return true
            // The overlay rectangle includes the view's padding, while the image matrix applies
            // inside it.
            val dx = cropper.paddingLeft.toFloat()
            val dy = cropper.paddingTop.toFloat()
            // Only three corners are sent; the fourth follows from them.
            val pts = floatArrayOf(
                rect.left - dx, rect.top - dy,
                rect.right - dx, rect.top - dy,
                rect.left - dx, rect.bottom - dy
            )
            inverse.mapPoints(pts)
            val fw = 1f / d.intrinsicWidth
            val fh = 1f / d.intrinsicHeight
            // For example, x = 250 in a 1000 px wide drawable gives 0.25.
            val unit = FloatArray(6) { i ->
                if (i % 2 == 0) pts[i] * fw else pts[i] * fh
            }
            val t = seek
            setResult(
                RESULT_OK,
                Intent().putExtra(RESULT_QUAD, unit).putExtra(RESULT_START, t.a)
                    .putExtra(RESULT_END, t.b)
            )
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Marks the screen as closing: queued decodes skip their work and pending frames are not
        // shown.
        wanted.set(-1)
        worker.execute { runCatching { retriever?.release() } }
        // Lets the queued tasks, including the release, finish before the thread stops.
        worker.shutdown()
        super.onDestroy()
    }
}
