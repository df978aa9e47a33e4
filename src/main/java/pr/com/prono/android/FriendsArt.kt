package pr.com.prono.android

import android.graphics.Bitmap

/** The artwork drawn by the friends list. */
class FriendsArt(
    val avatar: Bitmap?,
    /** Empty-state illustrations, keyed by index. */
    val empty: Map<Int, Bitmap?>,
)
