/*
 * Draws an animated boot cover made of vector glyphs turned into bitmaps. Each size change maps a
 * 1920x1080 stage onto the view and rasterises the CoverArt glyph arrays into layers: three at
 * stage scale and two wave strips wider than the view. onDraw then composites them from the time
 * elapsed since construction: sliding far waves, a bobbing ship group with a breathing vane,
 * sliding near waves, then two text lines. It asks for a new frame each time. An optional kept
 * JSON can override dark mode and both texts. lift() fades the view out, detaches it and frees its
 * bitmaps, and the removed flag then stops all drawing and rebuilding.
 */
package pr.com.prono.android

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import org.json.JSONObject
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

// The boot cover: the ship artwork drawn with Canvas, animated until lift() fades it out.
class Cover(context: Context, kept: String?) : View(context) {

    /**
     * Density scales the bob so the ship moves between -5 and +5 dp whatever the screen.
     */
    private val dp = resources.displayMetrics.density
    /**
     * Start of the animation clock; onDraw measures seconds from here.
     */
    private val t0 = SystemClock.uptimeMillis()
    /**
     * One paint shared by every bitmap blit; filtering smooths the layers when the ship group is
     * rotated.
     */
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    /**
     * Centre alignment makes the x passed to drawText the middle of the line, so tx alone centres
     * both texts.
     */
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.DEFAULT
        textAlign = Paint.Align.CENTER
    }
    /**
     * Parsed once, on the first glyph that asks to be clipped; its coordinates are stage units, so
     * it works under the scale set in stage().
     */
    private val hull: Path by lazy { parse(HULL) }

    private val dark: Boolean
    private val load: String
    private val name: String
    private val bg: Int
    private val fg: Int

    // Optional overrides from the kept cover JSON; anything missing or unreadable falls back.
    init {
        // cfg is null when nothing was kept or the string is not valid JSON, which sends every
        // field below to its default.
        val cfg = kept?.let {
            runCatching { JSONObject(it) }.getOrNull()
        }
        // has() is checked first so an explicit false overrides a night-mode system.
        dark = if (cfg?.has("dark") == true) cfg.optBoolean("dark")
        else (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        load = if (cfg?.has("load") == true) cfg.optString("load") else LOAD
        name = if (cfg?.has("name") == true) cfg.optString("name") else NAME

        // Both colours are fixed here; colour codes 1 and 2 in LOOKS resolve to them when layers
        // are rendered.
        bg = if (dark) 0xFF121212.toInt() else 0xFFFFFFFF.toInt()
        fg = if (dark) 0xFFEFEFEF.toInt() else 0xFF1A1A1A.toInt()
        text.color = fg
        setBackgroundColor(bg)
    }

    // How a glyph is filled and stroked; fill and stroke are colour codes for color().
    private class Look(
        val fill: Int, val stroke: Int, val width: Float,
        val cap: Boolean, val join: Boolean, val alpha: Float,
    )

    // A pre-rendered bitmap and its offset from the stage origin.
    private class Layer(val bmp: Bitmap, val x: Float, val y: Float)

    /**
     * Null before the first onSizeChanged and after lift; put and wave skip null layers.
     */
    private var ship: Layer? = null
    private var vane: Layer? = null
    private var sail: Layer? = null
    private var far: Layer? = null
    private var near: Layer? = null
    /**
     * Stage origin and size in view pixels, followed by the view's own width and height.
     */
    private var sx = 0f; private var sy = 0f; private var sw = 0f; private var sh = 0f
    private var cw = 0f; private var ch = 0f
    /**
     * Text centre x, the vertical centres of the two text lines, and the font size, all in pixels.
     */
    private var tx = 0f; private var loadY = 0f; private var nameY = 0f; private var fs = 0f

    /**
     * gone makes lift run only once; removed is set when the fade ends and blocks any later
     * drawing or rebuild.
     */
    private var gone = false
    private var removed = false

    // Fades out over 150 ms, then leaves the view tree and frees the bitmaps.
    fun lift() {
        if (gone) return
        gone = true
        // Setting removed, detaching and recycling all run in the end action, so the layers stay
        // drawable throughout the fade.
        animate().alpha(0f).setDuration(150).withEndAction {
            removed = true
            (parent as? ViewGroup)?.removeView(this)
            for (l in listOfNotNull(ship, vane, sail, far, near)) l.bmp.recycle()
            ship = null; vane = null; sail = null; far = null; near = null
        }.start()
    }

    // Fits the 1920x1080 stage to the view: by width in portrait, letterboxed
    // at 16:9 otherwise, then re-renders every layer at the new scale.
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        // A resize after lift must not allocate new bitmaps for a view that has already been
        // detached.
        if (w <= 0 || h <= 0 || removed) return
        cw = w.toFloat(); ch = h.toFloat()
        // Portrait, e.g. 1080x1920: sw = 1595.1 and sh = 897.2, still 16:9 but wider than the
        // view, so the sides are cropped; fs = 75.6 px.
        if (cw / ch < 1f) {
            sw = cw * 1.476923f
            sh = cw * 0.830769f
            fs = cw * 0.07f
            loadY = ch / 2f - sh / 2f - cw * 0.05f
            nameY = ch / 2f + sh / 2f + cw * 0.05f
        } else {
            // Landscape, e.g. 2400x1080: sw = min(2400, 1920) = 1920 and sh = min(1350, 1080) =
            // 1080, the largest 16:9 box that fits.
            sw = min(cw, ch * 1.777778f)
            sh = min(cw * 0.5625f, ch)
            fs = sh * 0.04f
            loadY = ch / 2f - sh * 0.395f
            nameY = ch / 2f + sh * 0.43f
        }
        // Stage x 1030 (0.53646 x 1920) sits on the view centre; tx works out to stage x 960, the
        // stage midline.
        sx = cw / 2f - sw * 0.53646f
        sy = ch / 2f - sh / 2f
        tx = cw / 2f - sw * 0.036458f
        text.textSize = fs

        // Pixels per stage unit; in the 2400x1080 example s = 1.
        val s = sw / 1920f
        // Old bitmaps are freed before their replacements are made, so each resize leaves only one
        // set alive.
        for (l in listOfNotNull(ship, vane, sail, far, near)) l.bmp.recycle()
        ship = stage(CoverArt.ship, s)
        vane = stage(CoverArt.vane, s)
        sail = stage(CoverArt.sail, s)
        // The wave strips are one period wider than the view so they can slide.
        far = strip(CoverArt.far, 740f, 60f, cw + sw * 0.166667f, sh * 0.055556f)
        near = strip(CoverArt.near, 780f, 300f, cw + sw * 0.125f, sh * 0.277778f)
    }

    override fun onDraw(c: Canvas) {
        if (removed) return
        c.drawColor(bg)
        // Elapsed seconds drive every motion, so the animation is tied to time, not to frame rate.
        val t = (SystemClock.uptimeMillis() - t0) / 1000.0

        // Far waves: slide one period every 8 s, linear
        wave(c, far, sh * 0.685185f, sw * .166667f, t, 8.0)

        // The ship bobs and rocks on an eased 4.8 s swing; the vane breathes on its own 5.5 s one.
        val u = ease(swing(t, 4.8)).toFloat()
        // Ship, vane and sail share this transform; it is restored before the near waves, which
        // must not rock.
        c.save()
        c.translate(0f, (-5f + u * 10f) * dp)
        c.rotate(-1.2f + u * 2.4f, sx + sw * 0.5f, sy + sh * 0.7407f)
        put(c, ship)
        vane?.let {
            c.save()
            // Horizontal-only scale about stage point (432, 540); the width stays between 0.8 and
            // 1.
            c.scale(vaneScale(swing(t, 5.5)).toFloat(), 1f, sx + sw * .225f, sy + sh * .5f)
            put(c, it)
            c.restore()
        }
        put(c, sail)
        c.restore()

        // Near waves: slide one period every 2.4 s, in front of the hull
        wave(c, near, sh * 0.722222f, sw * .125f, t, 2.4)

        // Texts are vertically centred on their y positions.
        val base = -text.fontMetrics.ascent - text.fontMetrics.descent
        c.drawText(load, tx, base / 2f + loadY, text)
        c.drawText(name, tx, base / 2f + nameY, text)

        // Keeps the frame loop going until removed is set.
        postInvalidateOnAnimation()
    }

    /**
     * Layer offsets are relative to the stage origin, so they follow sx and sy across resizes.
     */
    private fun put(c: Canvas, l: Layer?) {
        l ?: return
        c.drawBitmap(l.bmp, sx + l.x, sy + l.y, paint)
    }

    /**
     * The x offset goes from 0 to -period over dur and wraps to 0; since the strip is cw + period
     * wide, it still covers the view at -period.
     */
    private fun wave(c: Canvas, l: Layer?, top: Float, period: Float, t: Double, dur: Double) {
        l ?: return
        val y = ch / 2f - sh / 2f + top
        c.save()
        // The clip limits drawing to the band the strip occupies.
        c.clipRect(0f, y, cw, y + l.bmp.height)
        c.drawBitmap(l.bmp, -period * ((t % dur / dur).toFloat()), y, paint)
        c.restore()
    }

    // --- Geometry ---------------------------------------------------------

    // Glyphs -> a bitmap exactly the size of their bounds, padded for the widest stroke.
    private fun stage(glyphs: Array<Art>, s: Float): Layer? {
        // Each glyph is parsed once here and the same Path is reused for drawing.
        val bounds = glyphs.map { it to parse(it.path) }
        val box = RectF(); val one = RectF()
        var pad = 0f; var first = true
        for ((a, p) in bounds) {
            p.computeBounds(one, true)
            if (first) box.set(one) else box.union(one)
            pad = max(pad, LOOKS[a.look].width)
            first = false
        }
        // An empty glyph array gives no layer rather than a zero-size bitmap.
        if (first) return null
        // A stroke reaches half its width beyond the path, so the box grows by half the widest
        // stroke plus a 2-unit margin.
        box.inset(-(pad / 2f + 2f), -(pad / 2f + 2f))
        // Sizes are rounded up and kept at 1 px or more, because createBitmap rejects a zero
        // dimension.
        val bmp = Bitmap.createBitmap(
            ceil(box.width() * s).toInt().coerceAtLeast(1),
            ceil(box.height() * s).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        val c = Canvas(bmp)
        c.scale(s, s)
        // Maps the box's top-left corner to the bitmap origin; Layer stores that corner in pixels
        // so put() puts it back.
        c.translate(-box.left, -box.top)
        for ((a, p) in bounds) draw(c, a, p)
        return Layer(bmp, box.left * s, box.top * s)
    }

    // A horizontal band (y0, h0 tall) of 5760-wide artwork, scaled to cover w x h.
    private fun strip(glyphs: Array<Art>, y0: Float, h0: Float, w: Float, h: Float): Layer {
        val bmp = Bitmap.createBitmap(
            ceil(w).toInt().coerceAtLeast(1),
            ceil(h).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        val c = Canvas(bmp)
        // The larger ratio makes the artwork cover both dimensions of the strip; anything past the
        // bitmap edge is cut off.
        val s = max(w / 5760f, h / h0)
        c.scale(s, s)
        // Shifts the artwork up so that y0 becomes the strip's top row.
        c.translate(0f, -y0)
        for (a in glyphs) draw(c, a, parse(a.path))
        return Layer(bmp, 0f, 0f)
    }

    // Colour codes: 1 foreground, 2 background, 3 white, 4 black, anything else none.
    private fun color(i: Int): Int = when (i) {
        // Code 0 resolves to transparent, but draw() skips a zero fill or stroke before it ever
        // calls color().
        1 -> fg; 2 -> bg; 3 -> 0xFFFFFFFF.toInt(); 4 -> 0xFF000000.toInt(); else -> 0
    }

    private fun draw(c: Canvas, a: Art, path: Path) {
        // a.look must be a valid LOOKS index.
        val look = LOOKS[a.look]
        // The hull is in artwork units, so the clip is scaled together with the glyph.
        if (a.clip) {
            // Clipped glyphs stay inside the hull outline.
            c.save()
            c.clipPath(hull)
        }
        // A fresh paint per glyph keeps one look's style from leaking into the next.
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        if (look.fill != 0) {
            // Look 2 glyphs carry holes as inner sub-paths.
            if (a.look == 2) path.fillType = Path.FillType.EVEN_ODD
            p.style = Paint.Style.FILL
            p.color = color(look.fill)
            // setColor also sets alpha, so the look's alpha has to be applied after it.
            p.alpha = (look.alpha * 255f).toInt()
            c.drawPath(path, p)
        }
        if (look.stroke != 0) {
            p.style = Paint.Style.STROKE
            p.color = color(look.stroke)
            p.alpha = (look.alpha * 255f).toInt()
            p.strokeWidth = look.width
            p.strokeCap = if (look.cap) Paint.Cap.ROUND else Paint.Cap.BUTT
            p.strokeJoin = if (look.join) Paint.Join.ROUND else Paint.Join.MITER
            // 4 is the SVG default miter limit.
            p.strokeMiter = 4f
            c.drawPath(path, p)
        }
        if (a.clip) c.restore()
    }

    // SVG path data -> android.graphics.Path: absolute M L Z Q C, space separated.
    private fun parse(d: String): Path {
        // Tokens are split on single spaces. Any token other than the five commands is skipped. A
        // bad number throws NumberFormatException, and a command with too few numbers throws
        // NoSuchElementException.
        val p = Path()
        val it = d.split(' ').iterator()
        fun n(): Float = it.next().toFloat()
        while (it.hasNext()) when (it.next()) {
            "M" -> p.moveTo(n(), n())
            "L" -> p.lineTo(n(), n())
            "Z" -> p.close()
            "Q" -> p.quadTo(n(), n(), n(), n())
            "C" -> p.cubicTo(n(), n(), n(), n(), n(), n())
        }
        return p
    }

    // --- Clock ------------------------------------------------------------

    // A triangle signal 0..1..0, each leg lasting dur seconds.
    private fun swing(t: Double, dur: Double): Double {
        // Full cycle is 2 x dur; e.g. t = 6 and dur = 4.8 give f = 1.25 and lap 1, which is odd,
        // so the result is 0.75.
        val f = t / dur
        val lap = floor(f)
        val u = f - lap
        return if (lap.toLong() % 2 == 0L) u else 1 - u
    }

    // Vane width: held, eased in to 0.8, then eased back out towards 0.95.
    private fun vaneScale(q: Double): Double = when {
        // Both branches meet at 0.8 when q = 0.6, and the swing then retraces the same values on
        // its way back, so the width never jumps.
        q <= .3 -> 1.0
        q <= .6 -> 1 - ease((q - .3) / .3) * .2
        else -> .8 + ease((q - .6) / .4) * .15
    }

    // cubic-bezier(.42,0,.58,1), solved for the curve parameter by bisection.
    private fun ease(x: Double): Double {
        // The curve's x polynomial is bisected for the parameter m, then its y polynomial is
        // evaluated at m. 30 halvings narrow m to about 1e-9. By symmetry x = 0.5 gives 0.5.
        if (x <= 0) return 0.0
        if (x >= 1) return 1.0
        var a = 0.0; var b = 1.0
        var m = x
        repeat(30) {
            val i = 1 - m
            val v = 3 * m * i * i * .42 + 3 * m * m * i * .58 + m * m * m
            if (v < x) a = m else b = m
            m = (a + b) / 2
        }
        return 3 * m * m * (1 - m) + m * m * m
    }

    companion object {
        const val FILE = "boot/cover.json"
        private const val LOAD = "Loading\u2026"
        private const val NAME = "Prono."

        /**
         * Art.look indexes into this table. Index 2 is a black fill drawn even-odd; index 3 is a
         * white fill with a 5-unit black stroke; the rest are stroke-only.
         */
        private val LOOKS = arrayOf(
            Look(1, 0, 0f, false, false, 1f),
            Look(2, 0, 0f, false, false, 1f),
            Look(4, 0, 0f, false, false, 1f),
            Look(3, 4, 5f, false, true, 1f),
            Look(0, 2, 3f, true, true, 1f),
            Look(0, 2, 2f, true, true, 1f),
            Look(0, 2, 1.2f, true, true, 1f),
            Look(0, 2, 3f, true, false, 1f),
            Look(0, 2, 2f, true, false, 1f),
            Look(0, 1, 2.6f, true, false, 1f),
            Look(0, 1, 12f, true, false, 1f),
            Look(0, 1, 4f, true, false, 1f),
            Look(0, 1, 2.4f, true, false, 1f),
            Look(0, 1, 2f, true, false, 1f),
            Look(0, 1, 2.2f, true, false, 1f),
            Look(0, 1, 5f, true, false, 1f),
            Look(0, 1, 5f, true, false, .55f),
            Look(0, 1, 5f, true, false, .3f),
        )

        // Hull outline in stage coordinates; clipped glyphs are drawn inside it.
        private const val HULL = "M 474 626 L 476.4 632.2 L 479.1 638.4 L 482 644.3 L 485.3 650.2 L 488.8 655.9 L 492.6 661.4 L 496.6 666.7 L 501 671.8 L 505.5 676.7 L 510.2 681.4 L 515.2 685.9 L 520.3 690.1 L 525.6 694.2 L 531 698.1 L 536.6 701.8 L 542.3 705.3 L 548.1 708.5 L 554 711.6 L 560 714.6 L 566.1 717.3 L 572.3 719.9 L 578.5 722.3 L 584.8 724.6 L 591.1 726.7 L 597.5 728.6 L 604 730.5 L 610.4 732.1 L 616.9 733.7 L 623.4 735.1 L 630 736.5 L 636.6 737.7 L 643.2 738.7 L 649.8 739.7 L 656.4 740.6 L 663 741.4 L 669.7 742 L 676.3 742.6 L 683 743.1 L 689.7 743.5 L 696.3 743.8 L 703 744 L 709.7 744 L 716.4 744 L 723 744 L 729.7 744 L 736.4 744 L 743.1 744 L 749.8 744 L 756.4 744 L 763.1 744 L 769.8 744 L 776.5 744 L 783.2 744 L 789.8 744 L 796.5 744 L 803.2 744 L 809.9 744 L 816.6 744 L 823.2 744 L 829.9 744 L 836.6 744 L 843.3 744 L 850 744 L 856.6 744 L 863.3 744 L 870 744 L 876.7 744 L 883.4 744 L 890 744 L 896.7 744 L 903.4 744 L 910.1 744 L 916.8 744 L 923.4 744 L 930.1 744 L 936.8 744 L 943.5 744 L 950.2 744 L 956.8 744 L 963.5 744 L 970.2 744 L 976.9 744 L 983.6 744 L 990.2 744 L 996.9 744 L 1003.6 744 L 1010.3 744 L 1017 744 L 1023.6 744 L 1030.3 744 L 1037 744 L 1043.7 744 L 1050.4 744 L 1057 744 L 1063.7 744 L 1070.4 744 L 1077.1 744 L 1083.8 744 L 1090.4 744 L 1097.1 744 L 1103.8 744 L 1110.5 744 L 1117.2 744 L 1123.8 744 L 1130.5 744 L 1137.2 744 L 1143.9 744 L 1150.6 744 L 1157.2 744 L 1163.9 744 L 1170.6 744 L 1177.3 744 L 1184 744 L 1190.7 744 L 1197.3 744 L 1204 744 L 1210.7 744 L 1217.4 744 L 1224.1 744 L 1230.7 744 L 1237.4 744 L 1244.1 743.9 L 1250.8 743.7 L 1257.4 743.5 L 1264.1 743.2 L 1270.8 742.8 L 1277.5 742.4 L 1284.1 741.8 L 1290.8 741.2 L 1297.4 740.5 L 1304 739.8 L 1310.7 738.9 L 1317.3 737.9 L 1323.9 736.9 L 1330.4 735.7 L 1337 734.4 L 1343.5 732.9 L 1350 731.4 L 1356.5 729.7 L 1362.9 727.8 L 1369.3 725.8 L 1375.6 723.6 L 1381.8 721.2 L 1387.9 718.6 L 1394 715.8 L 1399.9 712.7 L 1405.7 709.4 L 1411.4 705.8 L 1416.8 701.9 L 1422 697.7 L 1426.9 693.2 L 1431.5 688.3 L 1435.7 683.2 L 1439.5 677.7 L 1442.9 671.9 L 1445.7 665.9 L 1448.1 659.6 L 1449.9 653.2 L 1451.2 646.6 L 1452 640 L 1490 630 L 1490.7 638.3 L 1491 646.6 L 1490.9 654.8 L 1490.5 663.1 L 1489.7 671.4 L 1488.5 679.6 L 1487 687.8 L 1485.2 695.9 L 1483.1 703.9 L 1480.7 711.8 L 1478 719.6 L 1475 727.4 L 1471.7 735 L 1468.1 742.5 L 1464.2 749.8 L 1460.1 757 L 1455.7 764 L 1451 770.9 L 1446 777.5 L 1440.8 784 L 1435.3 790.2 L 1429.6 796.2 L 1423.7 802 L 1417.5 807.5 L 1411.1 812.8 L 1404.4 817.8 L 1397.6 822.5 L 1390.6 826.9 L 1383.4 831 L 1376 834.8 L 1368.5 838.3 L 1360.9 841.6 L 1353.1 844.5 L 1345.3 847.2 L 1337.3 849.5 L 1329.2 851.5 L 1321.1 853.2 L 1313 854.7 L 1304.8 855.9 L 1296.5 856.8 L 1288.3 857.5 L 1280 858 L 1271.7 858 L 1263.4 858 L 1255.1 858 L 1246.8 858 L 1238.5 858 L 1230.2 858 L 1221.9 858 L 1213.6 858 L 1205.3 858 L 1197 858 L 1188.7 858 L 1180.4 858 L 1172.1 858 L 1163.8 858 L 1155.5 858 L 1147.2 858 L 1138.9 858 L 1130.6 858 L 1122.4 858 L 1114.1 858 L 1105.8 858 L 1097.5 858 L 1089.2 858 L 1080.9 858 L 1072.6 858 L 1064.3 858 L 1056 858 L 1047.7 858 L 1039.4 858 L 1031.1 858 L 1022.8 858 L 1014.5 858 L 1006.2 858 L 997.9 858 L 989.6 858 L 981.3 858 L 973 858 L 964.7 858 L 956.4 858 L 948.1 858 L 939.8 858 L 931.5 858 L 923.2 858 L 915 858 L 906.7 858 L 898.4 858 L 890.1 858 L 881.8 858 L 873.5 858 L 865.2 858 L 856.9 858 L 848.6 858 L 840.3 858 L 832 858 L 823.7 858 L 815.4 858 L 807.1 858 L 798.8 858 L 790.5 858 L 782.2 858 L 773.9 858 L 765.6 858 L 757.3 858 L 749 858 L 740.7 858 L 732.4 858 L 724.1 858 L 715.9 858 L 707.6 858 L 699.3 858 L 691 858 L 682.7 858 L 674.4 858 L 666.1 858 L 657.8 858 L 649.5 858 L 641.2 858 L 632.9 857.5 L 624.7 856.7 L 616.4 855.6 L 608.3 854.2 L 600.2 852.4 L 592.1 850.3 L 584.2 847.8 L 576.4 844.9 L 568.8 841.7 L 561.3 838.2 L 553.9 834.4 L 546.8 830.2 L 539.8 825.7 L 533.1 820.8 L 526.6 815.7 L 520.3 810.3 L 514.2 804.6 L 508.4 798.7 L 502.9 792.5 L 497.7 786.1 L 492.7 779.4 L 488 772.6 L 483.6 765.6 L 479.4 758.4 L 475.6 751 L 472.1 743.5 L 468.8 735.9 L 465.9 728.1 L 463.2 720.3 L 460.9 712.3 L 458.9 704.3 L 457.2 696.1 L 455.8 687.9 L 454.8 679.7 L 454.1 671.5 L 453.8 663.2 L 453.9 654.9 L 454.3 646.6 L 455.1 638.3 L 456.3 630.1 L 458 622 Z"
    }
}
