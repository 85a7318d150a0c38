package net.cybetec.devtools.ui.traffic.model

/**
 * Everything the filter bar expresses in one immutable value.
 *
 * "Active" means a filter is set (search / category / method / host / secure); the sort order
 * does not count.
 */
data class TrafficFilterState(
    val search: String = "",
    val category: ContentCategory = ContentCategory.ALL,
    val method: String? = null,
    val host: String? = null,
    val secure: SecureFilter = SecureFilter.ALL,
    val newestFirst: Boolean = true,
) {
    /**
     * Blank search is inactive because apply trims it. newestFirst is left out so a sort change
     * alone never marks filters active.
     */
    val isActive: Boolean
        get() = search.isNotBlank() ||
            category != ContentCategory.ALL ||
                method != null ||
                host != null ||
                secure != SecureFilter.ALL
}
