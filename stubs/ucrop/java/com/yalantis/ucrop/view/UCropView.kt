// Stand-in for uCrop's crop view (com.yalantis.ucrop, not served by any registry here): the image
// fitted inside the view and a crop frame over it whose corners follow the finger.
package com.yalantis.ucrop.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.math.abs

class UCropView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * A plain ImageView here, while uCrop's GestureCropImageView also zooms, pans and rotates the
     * image with gestures.
     */
    val cropImageView = ImageView(context).apply { scaleType = ImageView.ScaleType.MATRIX }
    val overlayView = OverlayView(context)

    init {
        addView(cropImageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(overlayView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) fit()
    }

    // Centres the drawable inside the image view and frames all of it.
    fun fit() {
        val d = cropImageView.drawable ?: return
        val w = (cropImageView.width - cropImageView.paddingLeft - cropImageView.paddingRight).toFloat()
        val h = (cropImageView.height - cropImageView.paddingTop - cropImageView.paddingBottom).toFloat()
        if (w <= 0 || h <= 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        val m = Matrix()
        m.setRectToRect(RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
            RectF(0f, 0f, w, h), Matrix.ScaleToFit.CENTER)
        cropImageView.imageMatrix = m
        val shown = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        m.mapRect(shown)
        shown.offset(cropImageView.paddingLeft.toFloat(), cropImageView.paddingTop.toFloat())
        overlayView.bounds.set(shown)
        overlayView.cropViewRect.set(shown)
        overlayView.invalidate()
    }

    class OverlayView(context: Context) : View(context) {
        // The crop frame in this view's pixels, and the image it must stay on.
        val cropViewRect = RectF()
        val bounds = RectF()
        private var corner = -1
        private val dim = Paint().apply { color = Color.argb(140, 0, 0, 0) }
        private val frame = Paint().apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 4f }

        /**
         * Only the dimming and a border are drawn here, while uCrop's overlay also draws grid
         * lines by default.
         */
        override fun onDraw(canvas: Canvas) {
            val r = cropViewRect
            canvas.drawRect(0f, 0f, width.toFloat(), r.top, dim)
            canvas.drawRect(0f, r.bottom, width.toFloat(), height.toFloat(), dim)
            canvas.drawRect(0f, r.top, r.left, r.bottom, dim)
            canvas.drawRect(r.right, r.top, width.toFloat(), r.bottom, dim)
            canvas.drawRect(r, frame)
        }

        // A touch takes the nearest corner (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right).
        override fun onTouchEvent(e: MotionEvent): Boolean {
            val r = cropViewRect
            when (e.actionMasked) {
                // Corners can always be dragged here, with no aspect ratio kept, while uCrop's
                // overlay lets the frame be dragged only when freestyle cropping is turned on.
                MotionEvent.ACTION_DOWN -> corner = listOf(r.left to r.top, r.right to r.top, r.left to r.bottom, r.right to r.bottom)
                    .withIndex().minByOrNull { (_, p) -> abs(p.first - e.x) + abs(p.second - e.y) }!!.index
                MotionEvent.ACTION_MOVE -> if (corner >= 0) {
                    val x = e.x.coerceIn(bounds.left, bounds.right)
                    val y = e.y.coerceIn(bounds.top, bounds.bottom)
                    if (corner % 2 == 0) r.left = minOf(x, r.right - MIN) else r.right = maxOf(x, r.left + MIN)
                    if (corner < 2) r.top = minOf(y, r.bottom - MIN) else r.bottom = maxOf(y, r.top + MIN)
                    invalidate()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> corner = -1
            }
            return true
        }

        private companion object { const val MIN = 48f }
    }
}
