/*
 * Reads the source's upright size, turns the quad's two edges into output pixel dimensions, then
 * hands a clipped media item with a per-frame matrix effect to a Media3 Transformer. When export
 * completes, a worker thread pulls the first frame of the written file into the poster and only
 * then reports through done. The effect learns the real input size in configure and builds its
 * matrix there, and getMatrix returns that matrix for every frame. frame and upright share one
 * rotation rule: a rotation not a multiple of 180 swaps width and height.
 */
package pr.com.prono.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.Size
import androidx.media3.effect.MatrixTransformation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import kotlin.math.hypot
import kotlin.math.roundToInt

// Exports a clipped, quad-cropped region of a video to an H.264 file and
// writes a JPEG poster frame from the result.
object VideoExport {

  /**
   * Size as displayed. For example, 1920x1080 stored with rotation 90 gives (1080, 1920). Missing
   * or unparsable values count as 0.
   */
  fun upright(r: MediaMetadataRetriever): Pair<Int, Int> {
    val w = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
      ?.toIntOrNull() ?: 0
    val h = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
      ?.toIntOrNull() ?: 0
    val rot = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
      ?.toIntOrNull() ?: 0
    return if (rot % 180 != 0) h to w else w to h
  }

  // Upright frame at time: a decoded frame whose orientation doesn't match
  // the upright size is rotated by the stream's rotation.
  fun frame(r: MediaMetadataRetriever, us: Long, maxSide: Int): Bitmap? {
    val (w, h) = upright(r)
    // With no known size, the frame is returned unscaled and never rotated.
    if (w <= 0 || h <= 0) return r.getFrameAtTime(us, MediaMetadataRetriever.OPTION_CLOSEST)
    // Only shrinks. With maxSide 960 and a 1920x1080 video, scale is 0.5, giving a 960x540
    // request.
    val scale = minOf(1f, maxSide.toFloat() / maxOf(w, h))
    val b = r.getScaledFrameAtTime(
      us, MediaMetadataRetriever.OPTION_CLOSEST,
      maxOf(2, (w * scale).roundToInt()), maxOf(2, (h * scale).roundToInt()),
    ) ?: return null
    val rot = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
      ?.toIntOrNull() ?: 0
    val storedPortrait = b.width > b.height
    val uprightPortrait = w > h
    if (w == h || storedPortrait == uprightPortrait || rot % 180 == 0) return b
    val m = Matrix().apply { postRotate(rot.toFloat()) }
    val u = Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
    // createBitmap may hand back the same bitmap, which must stay alive, so only a distinct source
    // is recycled.
    if (u !== b) b.recycle()
    return u
  }

  /**
   * Rounds to the nearest even size of at least 2. For example, 101.3 becomes 51 halves, so 102.
   */
  private fun even(v: Float) = maxOf(2, (v / 2).roundToInt() * 2)

  // done(ok) reports the outcome.
  fun run(
    context: Context,
    source: Uri,
    quad: FloatArray, // normalized 0..1: [0,1] origin corner, [2,3] end of the width edge, [4,5] end of the height edge
    startMs: Long,
    endMs: Long,
    square: Int, // 0 = size from the quad's edges; >0 = square of this side
    maxSide: Int,
    out: File,
    poster: File,
    done: (Boolean) -> Unit,
  ) {
    // Dimensions: the quad's edges in displayed pixels → output aspect.
    val mm = MediaMetadataRetriever()
    var vw = 0
    var vh = 0
    // Any failure here leaves vw and vh at 0, so the size check below reports done(false).
    runCatching {
      mm.setDataSource(context, source)
      val (w, h) = upright(mm)
      vw = w
      vh = h
    }
    runCatching { mm.release() }
    if (vw <= 0 || vh <= 0) {
      done(false)
      return
    }
    // Scales normalized deltas by the displayed size. With 1920x1080, an edge (0.5, 0) measures
    // 960 px.
    fun dist(dx: Float, dy: Float) = hypot((dx * vw).toDouble(), (dy * vh).toDouble()).toFloat()
    val sideA = dist(quad[2] - quad[0], quad[3] - quad[1])
    val sideB = dist(quad[4] - quad[0], quad[5] - quad[1])
    val wPx: Int
    val hPx: Int
    if (square > 0) {
      wPx = square
      hPx = square
    } else {
      // The longer edge is capped at maxSide. Edges of 1920 and 1080 with maxSide 1280 give scale
      // 0.667, so 1280x720.
      val scale = minOf(1f, maxSide / maxOf(sideA, sideB))
      wPx = even(sideA * scale)
      hPx = even(sideB * scale)
    }

    val item = MediaItem.Builder()
      .setUri(source)
      .setClippingConfiguration(
        MediaItem.ClippingConfiguration.Builder()
          .setStartPositionMs(startMs)
          .setEndPositionMs(endMs)
          .build(),
      )
      .build()
    // Square exports drop the audio; other exports keep it.
    val edited = EditedMediaItem.Builder(item)
      .setRemoveAudio(square > 0)
      .setEffects(Effects(emptyList(), listOf(transform(quad, wPx, hPx))))
      .build()

    // Makes sure the output directory exists before the Transformer writes to out.absolutePath.
    out.parentFile?.mkdirs()
    val transformer = Transformer.Builder(context)
      .setVideoMimeType(MimeTypes.VIDEO_H264)
      .addListener(object : Transformer.Listener {
        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
          // The poster is read from the finished file on a new thread, so done(true) arrives off
          // the listener's thread. A missing frame or a failed write reports false.
          Thread {
            val ok = runCatching {
              val pm = MediaMetadataRetriever()
              try {
                pm.setDataSource(out.absolutePath)
                val p = pm.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST)
                val wrote = p != null && run {
                  poster.outputStream().use { p.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                  true
                }
                wrote
              } finally {
                pm.release()
              }
            }.getOrDefault(false)
            done(ok)
          }.start()
        }

        override fun onError(
          composition: Composition,
          exportResult: ExportResult,
          exportException: ExportException,
        ) {
          done(false)
        }
      })
      .build()
    // If start throws, neither listener callback runs, so failure is reported here.
    val started = runCatching { transformer.start(edited, out.absolutePath) }
    if (started.isFailure) done(false)
  }

  // Maps the parallelogram spanned by the quad's first three corners onto the
  // whole output frame; input and output are in Media3's NDC coordinates.
  private fun transform(quad: FloatArray, outW: Int, outH: Int) =
    object : MatrixTransformation {
      // Identity until configure runs. The effect calls configure with the input size before it
      // asks for matrices.
      private var current = Matrix()
      override fun configure(inputWidth: Int, inputHeight: Int): Size {
        val iw = inputWidth.toFloat()
        val ih = inputHeight.toFloat()
        val x0 = quad[0] * iw
        val y0 = quad[1] * ih
        val x1 = quad[2] * iw
        val y1 = quad[3] * ih
        val x3 = quad[4] * iw
        val y3 = quad[5] * ih
        // Columns of the output-to-input map: each output pixel step in x moves (a, d) input
        // pixels and each step in y moves (b, e), starting at (c, f).
        val a = (x1 - x0) / outW
        val b = (x3 - x0) / outH
        val c = x0
        val d = (y1 - y0) / outW
        val e = (y3 - y0) / outH
        val f = y0
        // Output pixel → input pixel.
        val must = Matrix().apply {
          setValues(floatArrayOf(a, b, c, d, e, f, 0f, 0f, 1f))
        }
        // Inverted, the map takes input pixels to output pixels.
        val toPerCanvas = Matrix().apply { must.invert(this) }
        // Maps input NDC in -1..1, with y pointing up, to input pixels with y pointing down.
        val toCentre = Matrix().apply {
          setValues(floatArrayOf(iw / 2, 0f, iw / 2, 0f, -ih / 2, ih / 2, 0f, 0f, 1f))
        }
        val ndc = Matrix().apply {
          setValues(floatArrayOf(
            2f / outW, 0f, -1f,
            0f, -2f / outH, 1f,
            0f, 0f, 1f,
          ))
        }
        // The chain is input NDC to input pixel to output pixel to output NDC; setConcat applies
        // toCentre first.
        current = Matrix().apply {
          setConcat(toPerCanvas, toCentre)
          postConcat(ndc)
        }
        return Size(outW, outH)
      }

      override fun getMatrix(presentationTimeUs: Long): Matrix = current
    }
}
