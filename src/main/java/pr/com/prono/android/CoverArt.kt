package pr.com.prono.android

/**
 * Placeholder art for the boot cover, one solid shape each, in the cover's 1920x1080 stage units
 * (the wave strips on their 5760-wide band).
 */
internal object CoverArt {
    // The hull, filled with the foreground colour.
    val ship = arrayOf(Art(0, "M 474 626 L 1490 630 L 1452 858 L 641 858 Z"))
    // The vane on the mast, filled black.
    val vane = arrayOf(Art(2, "M 520 440 L 590 440 L 590 640 L 520 640 Z"))
    // The sail, white with a black edge.
    val sail = arrayOf(Art(3, "M 900 200 L 900 600 L 1250 600 Z"))
    // The far waves, a thin foreground band.
    val far = arrayOf(Art(0, "M 0 765 L 5760 765 L 5760 780 L 0 780 Z"))
    // The near waves, a white band with a black edge in front of the hull.
    val near = arrayOf(Art(3, "M 0 880 L 5760 880 L 5760 1000 L 0 1000 Z"))
}
