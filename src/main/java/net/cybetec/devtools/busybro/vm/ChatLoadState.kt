package net.cybetec.devtools.busybro.vm

/** How the chat is currently populated. */
enum class ChatLoadState {
    /**
     * Declaration order fixes each ordinal and compareTo, so reordering changes both.
     */
    EMPTY,
    LOADING_THREAD,
    HYDRATED_FROM_CACHE,
    LIVE,
}
