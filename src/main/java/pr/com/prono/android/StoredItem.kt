package pr.com.prono.android

// An entry located by its address and size.
class StoredItem(val key: String, val address: Long, val size: Long)
