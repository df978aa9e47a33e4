package pr.com.prono.android

// A held packet's place in the store: its day, then where it was appended in that day's pack, as the
// carrying store orders them; the newest sorts last.
internal val Held.at: String get() = day + offset.toString().padStart(19, '0')
