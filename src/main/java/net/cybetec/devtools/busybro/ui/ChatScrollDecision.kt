package net.cybetec.devtools.busybro.ui

/**
 * Transcript-scroll state, derived from list geometry: whether the reader is
 * near the bottom, whether the content can scroll, and whether auto-follow
 * stays on.
 */
object ChatScrollDecision {
    /** How close to the bottom (in px) counts as "at the latest message". */
    const val NEAR_BOTTOM_THRESHOLD: Float = 80f

    /**
     * Extra scrollable range required before the follow affordance may appear,
     * so a few pixels of overscroll don't count as real history.
     */
    const val SCROLLABLE_EPSILON: Float = 24f

    /** Distance from the bottom beyond which follow is released when content didn't grow. */
    const val FOLLOW_RELEASE_THRESHOLD: Float = NEAR_BOTTOM_THRESHOLD * 2f

    /** Pin interval in milliseconds. */
    const val PIN_INTERVAL_MS: Long = 100

    /**
     * showFab is true only when content is scrollable, the reader is not near the bottom, and
     * there are messages.
     */
    data class ScrollState(
        val isNearBottom: Boolean,
        val isScrollable: Boolean,
        val showFab: Boolean,
    )

    fun derive(
        distanceFromBottom: Float,
        contentHeight: Float,
        viewportHeight: Float,
        hasMessages: Boolean,
    ): ScrollState {
        val near = isNearBottom(distanceFromBottom)
        val scrollable = contentIsScrollable(contentHeight, viewportHeight)
        return ScrollState(
            isNearBottom = near,
            isScrollable = scrollable,
            showFab = scrollable && !near && hasMessages,
        )
    }

    /**
     * Example: with an 800px viewport, content must exceed 824px to count as scrollable.
     */
    fun contentIsScrollable(contentHeight: Float, viewportHeight: Float): Boolean =
        contentHeight > viewportHeight + SCROLLABLE_EPSILON

    /**
     * Strict comparison, so exactly 80px from the bottom is not near.
     */
    fun isNearBottom(distanceFromBottom: Float): Boolean =
        distanceFromBottom < NEAR_BOTTOM_THRESHOLD

    /**
     * Whether auto-follow stays on after the next content change.
     *
     * Near the bottom, follow is always on; once released it stays off.
     * Otherwise it is kept while content grows, or while the reader is no
     * farther than [FOLLOW_RELEASE_THRESHOLD] from the bottom.
     */
    fun nextFollowing(
        current: Boolean,
        distanceFromBottom: Float,
        contentGrew: Boolean,
    ): Boolean =
        when {
            // Checked first, so reaching the bottom turns follow back on even after it was
            // released.
            isNearBottom(distanceFromBottom) -> true
            !current -> false
            contentGrew -> true
            // With the defaults, a reader 100px up keeps follow (under 160), but at 200px with no
            // growth it is released.
            distanceFromBottom > FOLLOW_RELEASE_THRESHOLD -> false
            else -> true
        }

    /** The scroll on open may run only once both the anchor and the viewport have measured. */
    fun openScrollIsReady(anchorMaxY: Float, viewportHeight: Float): Boolean =
        anchorMaxY > 0f && viewportHeight > 0f
}
