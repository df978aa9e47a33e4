package pr.com.prono.android

/**
 * Only own can be reassigned, while receipts and to are mutable collections.
 */
internal class Held(val hash: String, val tag: String, val day: String, val offset: Long, val length: Int,
                    var own: Boolean, val receipts: MutableList<Any?>, val to: MutableSet<String>)
