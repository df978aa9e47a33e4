package pr.com.prono.android

/**
 * Every federation message is sealed the same way: `signed` is the base64 of the exact body bytes the
 * sender authored, and `sig` is a 64-byte EC signature over those bytes. The signature is checked against
 * the sender's public point and the kind is compared before the body is trusted; anything that fails is
 * dropped whole.
 */

// Message types.
const val psnpn1117r2_Table_Ż_2__ping = 1
const val psnpn1117r2_Table_Ż_2__hello = 2
const val psnpn1117r2_Table_Ż_2__get = 3
const val psnpn1117r2_Table_Ż_2__set = 4
const val psnpn1117r2_Table_Ż_2__node = 5
const val psnpn1117r2_Table_Ż_2__status = 6
const val psnpn1117r2_Table_Ż_2__sign = 7
const val psnpn1117r2_Table_Ż_2__send = 8
const val psnpn1117r2_Table_Ż_2__want = 9
const val psnpn1117r2_Table_Ż_2__file = 10
const val psnpn1117r2_Table_Ż_2__rulings = 11
const val psnpn1117r2_Table_Ż_2__prompt = 12
const val psnpn1117r2_Table_Ż_2__relay = 13
const val psnpn1117r2_Table_Ż_2__packet = 14
const val psnpn1117r2_Table_Ż_2__receipt = 15
const val psnpn1117r2_Table_Ż_2__relayed = 16

// Largest signed body that is accepted.
const val psnpn1117r2_Table_K_1__Body_of_a_control_message_of_pronal___ = 256 * 1024
const val psnpn1117r2_Table_K_1__deviation = 60L

const val psnpn1117r2_Table_K_1__packet = 10485848

// A PIN is exactly 15 ASCII digits.
fun psnpn1117r2_Table_Ú_1__pin(s: String?): Boolean = s != null && s.length == 15 && s.all { it in '0'..'9' }

// The seal, `{"signed", "sig"}`: `signed` base64s the exact authored bytes; `sig` is the signature over them.
fun psnpn1117r2_signed(signed: ByteArray, sig: ByteArray): LinkedHashMap<String, Any?> = J.o(
    "signed", Hex.b64(signed),
    "sig", Hex.b64(sig),
)

// The receive half: a seal that fails in any way (missing fields, wrong signature size, bad point, body
// too big, bad signature, unparseable body, other kind) is dropped whole. The signature is verified over
// the raw bytes against an uncompressed point (0x04, 65 bytes) BEFORE the body is ever parsed. Returns the
// parsed body only for a verifying message of the expected kind.
fun psnpn1117r2_open_statement(statement: Any?, kind: String, point: ByteArray?): Map<String, Any?>? = try {
    // Any decode failure or missing field becomes null here and is rejected by the first check
    // below.
    val signed = Hex.unb64(J.str(J.get(statement, "signed")))
    val sig = Hex.unb64(J.str(J.get(statement, "sig")))
    when {
        signed == null || sig == null -> null
        // Only a 64-byte signature reaches verification; any other length is refused before the
        // point or body is examined.
        sig.size != 64 -> null
        point == null || point.size != 65 || point[0] != 4.toByte() -> null
        // The size cap is applied before verification, so an oversized body never costs a
        // signature check.
        signed.size > psnpn1117r2_Table_K_1__Body_of_a_control_message_of_pronal___ -> null
        !EcdsaP256Codec.verify(signed, sig, point) -> null
        else -> {
            // The body is parsed from the very bytes that verified, never from a re-encoding of
            // them.
            val body = J.obj(J.parseBytes(signed))
            // A body that verifies but names another kind is still refused, so a seal made for one
            // kind is not accepted as another.
            if (body != null && J.str(body["kind"]) == kind) body else null
        }
    }
} catch (_: Exception) {
    // Exceptions from decoding, verifying or parsing all end in the same null as a failed check.
    null
}
