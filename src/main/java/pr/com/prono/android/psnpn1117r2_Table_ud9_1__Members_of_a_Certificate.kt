package pr.com.prono.android

/** The members of a certificate. */
class psnpn1117r2_Table_ud9_1__Members_of_a_Certificate(val pronal: Boolean, val point: ByteArray, val pin: String?,
                        val serial: Long, val from: String, val until: String,
                        val client: String)
