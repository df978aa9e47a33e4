package pr.com.prono.android

/**
 * Only own can be reassigned, while receipts and to are mutable collections.
 */
internal class Held(val hash: String, val tag: String, val day: String, val offset: Long, val length: Int,
                    var own: Boolean, val receipts: MutableList<Any?>, val to: MutableSet<String>)

// A held packet's place in the store: its day, then where it was appended in that day's pack, as the
// carrying store orders them; the newest sorts last.
internal val Held.at: String get() = day + offset.toString().padStart(19, '0')
