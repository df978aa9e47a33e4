/*
 * Holds an integer look, a path string and a clip flag that defaults to false.
 */
package pr.com.prono.android

internal class Art(val look: Int, val path: String, val clip: Boolean = false)
