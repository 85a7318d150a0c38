/*
 * Maps a content type string to a filter category by lowercasing and trimming it, then taking the
 * first substring rule that matches; FILTERABLE sets the chip order, with ALL first.
 */
package net.cybetec.devtools.ui.traffic.model

/**
 * Filter category for content type filtering.
 */
enum class ContentCategory(val key: String) {
    ALL("All"),
    API("API"),
    IMAGE("Image"),
    JS("JS"),
    CSS("CSS"),
    HTML("HTML"),
    FONT("Font"),
    OTHER("Other");

    companion object {
        /** Categories for filter chip display, including ALL */
        val FILTERABLE = listOf(ALL, API, IMAGE, JS, CSS, HTML, FONT, OTHER)

        fun fromContentType(contentType: String?): ContentCategory {
            // Null or blank content types count as API, not OTHER.
            val ct = contentType?.lowercase()?.trim() ?: return API
            if (ct.isEmpty()) return API
            return when {
                // Order matters: "image/svg+xml" contains xml, so it becomes API, not IMAGE.
                ct.contains("json") || ct.contains("xml") || ct.contains("protobuf") -> API
                ct.contains("image") -> IMAGE
                ct.contains("javascript") -> JS
                ct.contains("css") -> CSS
                ct.contains("html") -> HTML
                ct.contains("font") -> FONT
                else -> OTHER
            }
        }
    }
}
