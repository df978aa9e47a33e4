package pr.com.prono.android

/**
 * Plain value holder; clip is false unless given.
 */
internal class Art(val s: Int, val d: String, val clip: Boolean = false)
