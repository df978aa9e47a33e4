package pr.com.prono.android

import java.io.OutputStream

// An entry of declared size whose content is produced by writing into a stream.
class WriteEntry(val key: String, val size: Long, val write: (OutputStream) -> Unit)
