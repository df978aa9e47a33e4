package pr.com.prono.android

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A bar for trimming a recording: two grips mark the kept span [a, b] in ms, at least one second apart and
 * never wider than the span cap. After a grip is released the shown stretch zooms to the span over
 * 200 ms.
 */
class TrimBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /** Called whenever either end moves. */
    var onChange: (() -> Unit)? = null

    /** While a grip is held: the offset to set the player to, so its position moves with the finger. */
    var onSeek: ((atMs: Long) -> Unit)? = null

    var line = 0xFF888888.toInt()
    var ink = 0xFF000000.toInt()
    var active = 0xFF444444.toInt()

    // The file in ms, at least the minimum span.
    var duration = 1L
        private set

    private var maxSpan = Long.MAX_VALUE // the span cap in ms

    private val minSpan = 1_000L
    var a = 0L
        private set
    var b = 1L
        private set
    // The shown stretch, in ms.
    private var lo = 0f
    private var hi = 1f
    private var grab = 0 // 0 none, 1 the a grip, 2 the b grip
    private var zoom: ValueAnimator? = null

    private val dp = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setup(durationMs: Long, maxSpanMs: Long) {
        // Both are raised to the minimum span, so the initial span is at least one second:
        // setup(400, 30_000) gives duration 1000 and b 1000.
        duration = max(minSpan, durationMs)
        maxSpan = max(minSpan, maxSpanMs)
        a = 0
        b = min(duration, maxSpan) // less than the file only when the file is longer than the cap
        lo = 0f
        hi = duration.toFloat()
        invalidate()
        onChange?.invoke()
    }

    // Moves the start to the beginning of the file, keeping the span within the cap.
    fun widenStart() {
        a = 0
        b = min(b, maxSpan)
        settle()
    }

    // Moves the end to the end of the file, keeping the span within the cap.
    fun widenEnd() {
        b = duration
        // For example, duration 60000, cap 30000 and a 10000 give b 60000 and a 30000.
        a = max(a, b - maxSpan)
        settle()
    }

    private fun at(x: Float): Long {
        // max(1, …) avoids dividing by zero before layout, and the clamp maps touches in the
        // padding to the stretch ends.
        val f = ((x - paddingLeft) / max(1, width - paddingLeft - paddingRight)).coerceIn(0f, 1f)
        // For example, lo 0, hi 10000 and 500 px of content width put x = paddingLeft + 250 at
        // 5000 ms.
        return (lo + f * (hi - lo)).roundToInt().toLong()
    }

    private fun xOf(t: Long): Float {
        // max(1f, …) guards against an empty shown stretch.
        val f = (t - lo) / max(1f, hi - lo)
        return paddingLeft + f * (width - paddingLeft - paddingRight)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                zoom?.cancel() // a grab during the zoom wins
                val t = at(e.x)
                // The nearer grip is taken; a tie goes to the a grip.
                grab = if (abs(t - a) <= abs(t - b)) 1 else 2
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                move(e.x)
            }
            MotionEvent.ACTION_MOVE -> if (grab != 0) move(e.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (grab != 0) {
                grab = 0
                settle()
            }
        }
        return true
    }

    private fun move(x: Float) {
        val t = at(x)
        // The bounds are the shown stretch, so a drag cannot carry a grip past the visible edge;
        // widenStart and widenEnd reach beyond it.
        val floor = lo.roundToInt().toLong()
        val ceil = hi.roundToInt().toLong()
        // The held grip is bounded by the shown stretch and the minimum span; the other grip is pushed
        // along when the span would exceed the cap.
        if (grab == 1) {
            // max keeps the range valid, since coerceIn throws when its lower bound exceeds its
            // upper.
            a = t.coerceIn(floor, max(floor, b - minSpan))
            // For example, with cap 30000 and b 40000, dragging a to 5000 pulls b to 35000.
            if (b - a > maxSpan) b = a + maxSpan
        } else {
            b = t.coerceIn(min(ceil, a + minSpan), ceil)
            if (b - a > maxSpan) a = b - maxSpan
        }
        onSeek?.invoke(if (grab == 1) a else b)
        onChange?.invoke()
        invalidate()
    }

    // Zooms the shown stretch to the kept span.
    private fun settle() {
        zoom?.cancel()
        val fromLo = lo
        val fromHi = hi
        val toLo = a.toFloat()
        val toHi = b.toFloat()
        // The zoom starts from the current stretch, so a zoom interrupted by a grab or another
        // settle resumes from where it stopped.
        zoom = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 200
            interpolator = DecelerateInterpolator(1.5f)
            addUpdateListener {
                val f = it.animatedValue as Float
                lo = fromLo + (toLo - fromLo) * f
                hi = fromHi + (toHi - fromHi) * f
                invalidate()
            }
            start()
        }
        // After any settle the player is placed at the start of the kept span.
        onSeek?.invoke(a)
        onChange?.invoke()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val l = paddingLeft
        val w = width - paddingLeft - paddingRight
        if (w <= 0) return
        val cy = height.toFloat()
        val step = 10f * dp
        val s = xOf(a)
        val en = xOf(b)
        var i = l + step / 2f
        while (i < l + w) {
            // Bars inside the span are drawn in ink and taller; all bars fade towards the edges.
            val kept = i in s..en
            // The taper is 0 at the edges and 1 a quarter of the width in; the clamp keeps edge
            // bars at alpha 64.
            val taper = min(i - l, l + w - i) / (w / 4f)
            paint.color = if (kept) ink else line
            paint.alpha = (255f * taper.coerceIn(0.25f, 1f)).roundToInt()
            val h = (if (kept) 16f else 12f) * dp
            canvas.drawRect(i - dp, cy / 2f - h / 2f, i + dp, cy / 2f + h / 2f, paint)
            i += step
        }
        paint.color = active
        paint.alpha = 255
        for (x in floatArrayOf(s, en)) {
            canvas.drawRect(x - 2f * dp, 2f * dp, x + 2f * dp, cy - 2f * dp, paint)
        }
    }
}
