/*
 * Puts a camera viewfinder over the activity's root view and emits captured images to the bridge.
 * `open` builds the overlay once, positions it, then binds CameraX asynchronously. That binding
 * fills the `capture` field, which `shoot` and `cycleFlash` both rely on. `close` unbinds the
 * camera and drops the view references, so the next `open` rebuilds everything, while the flash
 * and front choices stay in memory and in prefs. The shutter and the app button both end in
 * `shot`, which emits a single `shot` event carrying a JSON array of items.
 */
package pr.com.prono.android

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Camera viewfinder overlaid on the app's root view: a live `PreviewView`
 * with flash cycle, front/back switch, shutter and an app button. Shots are
 * saved to the app cache and published to the bridge on the `shot` event.
 * The flash mode and the front/back choice are kept in the `camera` prefs.
 */
class Camera(private val app: MainActivity) {
    private val prefs: SharedPreferences = app.getSharedPreferences("camera", Context.MODE_PRIVATE)
    private var overlay: FrameLayout? = null
    private var preview: PreviewView? = null
    private var flashButton: ImageButton? = null
    private var provider: ProcessCameraProvider? = null
    private var capture: ImageCapture? = null
    /**
     * Stops a second `takePicture` while one is still saving; both callbacks clear it.
     */
    private var busy = false
    /**
     * `flash` is an index into `modeList` and `modeIcon`, not a CameraX constant, and `coerceIn`
     * keeps a stored value inside their three slots.
     */
    private var flash = prefs.getInt("flash", ImageCapture.FLASH_MODE_AUTO).coerceIn(0, 2)
    private var front = prefs.getBoolean("front", false)

    /**
     * Index order sets the cycle auto → on → off → auto and must match `modeIcon` entry for entry.
     */
    private val modeList = intArrayOf(
        ImageCapture.FLASH_MODE_AUTO, ImageCapture.FLASH_MODE_ON, ImageCapture.FLASH_MODE_OFF
    )
    private val modeIcon = intArrayOf(
        R.drawable.cam_flash_auto, R.drawable.cam_flash_on, R.drawable.cam_flash_off
    )

    /**
     * Converts dp to pixels, truncating; at density 2.75, dp(48) = 132.
     */
    private fun dp(v: Int) = (v * app.resources.displayMetrics.density).toInt()

    /** Show the viewfinder at the rect `[x, y, width, height]`, building it on
     * first use, and bind the camera. */
    fun open(r: IntArray) {
        // The overlay is built only on first use or after `close`; every call rebinds the camera.
        if (overlay == null) build()
        move(r)
        bind()
    }

    /**
     * `r` is `[x, y, width, height]` in pixels, used unscaled; `[0, 100, 1080, 1440]` gives a
     * 1080×1440 box 100 px from the top. Before `build` this does nothing.
     */
    fun move(r: IntArray) {
        val o = overlay ?: return
        o.layoutParams = FrameLayout.LayoutParams(r[2], r[3]).also {
            it.gravity = Gravity.TOP or Gravity.START
            it.leftMargin = r[0]; it.topMargin = r[1]
        }
    }

    fun close() {
        // Nulling these makes `shoot` and `cycleFlash` no-ops and makes the next `open` build
        // again.
        provider?.unbindAll()
        overlay?.let { app.root.removeView(it) }
        overlay = null
        preview = null; flashButton = null; capture = null
    }

    /** Icon drawn onto a padded bitmap over a blurred, translucent black
     * shadow cast from its own alpha. */
    private fun shadowed(res: Int, size: Int): Bitmap {
        // The padding leaves room for the blur to spread past the icon; at density 3 a 96 px icon
        // gets a 120 px bitmap.
        val pad = dp(4)
        val out = Bitmap.createBitmap(size + pad * 2, size + pad * 2, Bitmap.Config.ARGB_8888)
        Canvas(out).apply {
            val icon = ContextCompat.getDrawable(app, res)!!.mutate()
            icon.setBounds(pad, pad, pad + size, pad + size)
            icon.draw(this)
        }
        val off = IntArray(2)
        // The blurred alpha mask can extend past the source, and `off` returns the offset at which
        // to draw it so it stays aligned.
        val shadow = out.extractAlpha(Paint().apply {
            maskFilter = BlurMaskFilter(dp(3).toFloat(), BlurMaskFilter.Blur.NORMAL)
        }, off)
        val result = Bitmap.createBitmap(out.width, out.height, Bitmap.Config.ARGB_8888)
        Canvas(result).also {
            it.drawBitmap(shadow, off[0].toFloat(), off[1].toFloat(), Paint().apply {
                // The shadow is black at alpha 150 of 255, drawn first so the icon sits on top.
                color = Color.argb(150, 0, 0, 0)
            })
            it.drawBitmap(out, 0f, 0f, null)
        }
        return result
    }

    private fun button(icon: Int, size: Int, gravity: Int, onClick: () -> Unit) =
        ImageButton(app).apply {
            // The icon is 16 dp smaller than the button, so a 48 dp button gets a 32 dp icon
            // inside 4 dp padding.
            setImageBitmap(shadowed(icon, dp(size - 16)))
            background = null
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(dp(4), dp(4), dp(4), dp(4))
            setOnClickListener { onClick() }
            layoutParams = FrameLayout.LayoutParams(dp(size), dp(size)).also {
                it.gravity = gravity; it.setMargins(dp(8), dp(8), dp(8), dp(8))
            }
        }

    private fun build() {
        val root = FrameLayout(app).apply { setBackgroundColor(Color.BLACK) }
        val view = PreviewView(app).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
        // -1 is MATCH_PARENT in both directions.
        root.addView(view, FrameLayout.LayoutParams(-1, -1))

        val flashView = button(modeIcon[flash], 48, Gravity.TOP or Gravity.START) { cycleFlash() }
        root.addView(flashView)
        root.addView(button(R.drawable.cam_switch, 48, Gravity.TOP or Gravity.END) { switch_() })
        root.addView(button(R.drawable.cam_shutter, 76, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL) { shoot() })
        root.addView(button(R.drawable.cam_app, 48, Gravity.BOTTOM or Gravity.END) {
            // Items returned here are emitted only when the array is non-empty.
            app.bridge.camapp { items -> if (items.length() > 0) shot(items) }
        })
        // Added last, so the overlay sits above the root's other children.
        root.isClickable = true // no taps fall through to the views behind
        app.root.addView(root)
        overlay = root
        preview = view
        flashButton = flashView
    }

    /** (Re-)bind the camera to the preview surface, using the current
     * front/back selection. */
    private fun bind() {
        val future = ProcessCameraProvider.getInstance(app)
        future.addListener({
            // If the provider future fails, the bind is silently abandoned.
            val p = runCatching { future.get() }.getOrNull() ?: return@addListener
            provider = p
            // `preview` is null if `close` ran before the future resolved, so nothing is bound
            // then.
            val view = preview ?: return@addListener
            val pv = Preview.Builder().build().apply { setSurfaceProvider(view.surfaceProvider) }
            val cap = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setFlashMode(modeList[flash]).build()
            // Replaced on every bind, so later flash changes and shots target the current use
            // case.
            capture = cap
            val selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
            // Unbinding first lets a front/back switch replace the old use cases; a failing bind
            // is swallowed.
            p.unbindAll()
            runCatching { p.bindToLifecycle(app, selector, pv, cap) }
        }, ContextCompat.getMainExecutor(app))
    }

    private fun cycleFlash() {
        // From index 2 (off) this wraps to 0 (auto).
        flash = (flash + 1) % modeList.size
        prefs.edit().putInt("flash", flash).apply()
        // dp(32) matches the icon size that `button` gives a 48 dp button.
        flashButton?.setImageBitmap(shadowed(modeIcon[flash], dp(32)))
        // Takes effect on the bound capture without rebinding.
        capture?.flashMode = modeList[flash]
    }

    private fun switch_() {
        front = !front
        prefs.edit().putBoolean("front", front).apply()
        // A rebind is needed for the new selector to apply; the flash mode carries over.
        bind()
    }

    /** Capture into the app cache and publish the saved file on the `shot`
     * event. */
    private fun shoot() {
        val cap = capture ?: return
        if (busy) return
        busy = true
        val dir = File(app.cacheDir, "shots").apply { mkdirs() }
        // The file is named by the current millisecond time.
        val f = File(dir, "IMG_${System.currentTimeMillis()}.jpg")
        // Front-camera shots are stored mirrored, as the preview shows them.
        val meta = ImageCapture.Metadata().apply { isReversedHorizontal = front }
        val opts = ImageCapture.OutputFileOptions.Builder(f).setMetadata(meta).build()
        cap.takePicture(opts, ContextCompat.getMainExecutor(app),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(out: ImageCapture.OutputFileResults) {
                    busy = false
                    // Emits a one-element array holding whatever `store.register` returns for the
                    // file URI.
                    shot(JSONArray().put(app.store.register(Uri.fromFile(f))))
                }
                // A failed capture only releases `busy`; no event is emitted.
                override fun onError(e: ImageCaptureException) { busy = false }
            })
    }

    private fun shot(items: JSONArray) {
        // The payload looks like `{"event":"shot","items":[...]}` for both the shutter and the app
        // button.
        app.bridge.emit(
            JSONObject().put("event", "shot").put("items", items)
        )
    }

}
