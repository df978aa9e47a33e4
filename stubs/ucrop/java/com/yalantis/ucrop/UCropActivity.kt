// Stand-in for uCrop's screen (com.yalantis.ucrop, not served by any registry here): shows the image
// of the InputUri extra under a crop frame and, on the crop action, writes the framed part as a JPEG
// to the OutputUri extra.
package com.yalantis.ucrop

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.IntentCompat
import com.yalantis.ucrop.view.UCropView

open class UCropActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri"
        const val EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri"
    }

    private var image: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ucrop_activity_photobox)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // With no input URI the screen stays open with no image, unlike uCrop, which sets an error
        // result and finishes.
        val input = IntentCompat.getParcelableExtra(intent, EXTRA_INPUT_URI, Uri::class.java) ?: return
        image = runCatching { contentResolver.openInputStream(input)?.use(BitmapFactory::decodeStream) }.getOrNull()
        val view = findViewById<UCropView>(R.id.ucrop)
        view.cropImageView.setImageBitmap(image ?: return)
        view.post { view.fit() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.ucrop_menu_activity, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.menu_crop) return super.onOptionsItemSelected(item)
        val bitmap = image
        val output = IntentCompat.getParcelableExtra(intent, EXTRA_OUTPUT_URI, Uri::class.java)
        if (bitmap == null || output == null) { finish(); return true }
        val view = findViewById<UCropView>(R.id.ucrop)
        // The frame, carried back from the view's pixels into the image's.
        val inverse = Matrix()
        view.cropImageView.imageMatrix.invert(inverse)
        val r = RectF(view.overlayView.cropViewRect)
        r.offset(-view.cropImageView.paddingLeft.toFloat(), -view.cropImageView.paddingTop.toFloat())
        inverse.mapRect(r)
        val left = r.left.toInt().coerceIn(0, bitmap.width - 1)
        val top = r.top.toInt().coerceIn(0, bitmap.height - 1)
        val cut = Bitmap.createBitmap(bitmap, left, top,
            r.width().toInt().coerceIn(1, bitmap.width - left), r.height().toInt().coerceIn(1, bitmap.height - top))
        contentResolver.openOutputStream(output)?.use { cut.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Only the output URI goes back here, while uCrop also returns the crop's width, height,
        // offsets and aspect ratio.
        setResult(RESULT_OK, Intent().putExtra(EXTRA_OUTPUT_URI, output))
        finish()
        return true
    }
}
