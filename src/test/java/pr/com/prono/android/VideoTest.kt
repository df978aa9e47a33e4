package pr.com.prono.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.yalantis.ucrop.view.UCropView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoTest {

    // A 640x360 video of 10 s kept in the file store; Robolectric's retriever plays its decoder.
    private fun stored(app: MainActivity): JSONObject {
        val file = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64)) }
        val item = app.store.register(Uri.fromFile(file))
        val source = DataSource.toDataSource(app, Uri.fromFile(app.store.file(Uri.parse(item.getString("url")))))
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000")
        val frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        ShadowMediaMetadataRetriever.addScaledFrame(source, 0, 640, 360, frame)
        return item
    }

    // The cropper the app launched, past what the start launched before it.
    private fun cropper(page: Page) = page.launched { it.component?.className == VideoCrop::class.java.name }

    @Test
    fun cropTrimsAndCropsAStoredVideoAndRepliesTheQuadAndSpan() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = Page(app)
        val item = stored(app)
        page.post(JSONObject().put("type", "video").put("id", 1).put("action", "crop").put("item", item).put("span", 4000).toString())
        val started = cropper(page)

        val crop = Robolectric.buildActivity(VideoCrop::class.java, started).setup().get()
        assertEquals(View.VISIBLE, crop.findViewById<View>(R.id.prono_trim).visibility)
        val view = crop.findViewById<UCropView>(com.yalantis.ucrop.R.id.ucrop)
        assertEquals(640, view.cropImageView.drawable.intrinsicWidth)
        // The user keeps the right half of the frame.
        val shown = view.overlayView.bounds
        view.overlayView.cropViewRect.set(shown.centerX(), shown.top, shown.right, shown.bottom)
        crop.onOptionsItemSelected(RoboMenuItem(com.yalantis.ucrop.R.id.menu_crop))
        assertTrue(crop.isFinishing)
        shadowOf(app).receiveResult(started, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)

        val result = page.reply(1) as JSONObject
        val quad = result.getJSONArray("quad")
        listOf(0.5, 0.0, 1.0, 0.0, 0.5, 1.0).forEachIndexed { i, v -> assertEquals(v, quad.getDouble(i), 0.01) }
        assertEquals(0L, result.getLong("start"))
        assertEquals(4000L, result.getLong("end"))
    }

    @Test
    fun aVideoOutsideTheStoreACancelledCropAndAFailedExportReplyNull() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = Page(app)
        page.post("""{"type":"video","id":1,"action":"crop","item":{"url":"https://localhost/.picked/none.mp4"}}""")
        assertEquals(JSONObject.NULL, page.reply(1))

        val item = stored(app)
        page.post(JSONObject().put("type", "video").put("id", 2).put("action", "crop").put("item", item).toString())
        shadowOf(app).receiveResult(cropper(page), Activity.RESULT_CANCELED, null)
        assertEquals(JSONObject.NULL, page.reply(2))

        // No encoder runs under Robolectric, so the export fails and nothing is registered.
        page.post(JSONObject().put("type", "video").put("id", 3).put("action", "export").put("item", item)
            .put("quad", org.json.JSONArray(listOf(0, 0, 1, 0, 0, 1))).put("start", 0).put("end", 4000).toString())
        assertEquals(JSONObject.NULL, page.reply(3))
    }

    @Test
    fun trimBarGripsKeepASecondApartStayWithinTheCapAndTheShownStretchAndWidenToTheFile() {
        val bar = TrimBar(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 1000, 40) }
        fun touch(action: Int, x: Float) = bar.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 20f, 0))
        fun drag(vararg xs: Float) {
            touch(MotionEvent.ACTION_DOWN, xs[0])
            for (x in xs.drop(1)) touch(MotionEvent.ACTION_MOVE, x)
            touch(MotionEvent.ACTION_UP, xs.last())
        }
        // A file of 100 s with a cap of 30 s on 1000 pixels: 100 ms a pixel until a release zooms in.
        bar.setup(100_000, 30_000)
        assertEquals(0L to 30_000L, bar.a to bar.b)
        // The b grip stops a second past a, then drawn out past the cap it pulls a along.
        drag(300f, 0f)
        assertEquals(0L to 1_000L, bar.a to bar.b)
        drag(10f, 400f)
        assertEquals(10_000L to 40_000L, bar.a to bar.b)
        // Grabbed again before the zoom goes on: a dragged to 5000 pulls b to 35000.
        drag(100f, 50f)
        assertEquals(5_000L to 35_000L, bar.a to bar.b)
        // After the zoom the bar shows 5000..35000, and a drag past its edge stops there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        drag(1000f, 500f)
        assertEquals(5_000L to 20_000L, bar.a to bar.b)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        drag(0f, -400f)
        assertEquals(5_000L to 20_000L, bar.a to bar.b)
        bar.widenEnd()
        assertEquals(70_000L to 100_000L, bar.a to bar.b)
        bar.widenStart()
        assertEquals(0L to 30_000L, bar.a to bar.b)
    }
}
