/*
 * Holds fixed colors for traffic rows and three lookups that map a request's method, status code
 * and duration to one of them. Several colors share one value: Post, Status2xx, Fast and Secure
 * are equal, for example.
 */
package net.cybetec.devtools.ui.traffic.format

import androidx.compose.ui.graphics.Color

/** Color palette for the traffic UI. */
object TrafficPalette {
    // HTTP method badges.
    val Get: Color = Color(0xFF2F81F7)
    val Post: Color = Color(0xFF3FB950)
    val Put: Color = Color(0xFFD29922)
    val Delete: Color = Color(0xFFF85149)
    val Patch: Color = Color(0xFFA371F7)
    val NeutralMethod: Color = Color(0xFF8B949E) // OPTIONS, HEAD, etc.

    // Status bands.
    val Status2xx: Color = Color(0xFF3FB950)
    val Status3xx: Color = Color(0xFFD29922)
    val Status4xx: Color = Color(0xFFF85149)
    val Status5xx: Color = Color(0xFFA371F7)
    val StatusNone: Color = Color(0xFF8B949E)

    // Duration tones (<200 ms green, 200–500 ms yellow, >500 ms red).
    val Fast: Color = Color(0xFF3FB950)
    val Medium: Color = Color(0xFFD29922)
    val Slow: Color = Color(0xFFF85149)

    val Secure: Color = Color(0xFF3FB950)

    /**
     * The match is case-insensitive, so "post" gives Post. Any method other than the five listed,
     * such as HEAD, gets NeutralMethod.
     */
    fun methodColor(method: String): Color = when (method.uppercase()) {
        "GET" -> Get
        "POST" -> Post
        "PUT" -> Put
        "PATCH" -> Patch
        "DELETE" -> Delete
        else -> NeutralMethod
    }

    /**
     * Both null and codes outside 200–599, such as 101, get StatusNone.
     */
    fun statusColor(status: Int?): Color = when {
        status == null -> StatusNone
        status in 200..299 -> Status2xx
        status in 300..399 -> Status3xx
        status in 400..499 -> Status4xx
        status in 500..599 -> Status5xx
        else -> StatusNone
    }

    /**
     * The input is in seconds and both bounds are exclusive, so 0.2 is already Medium and 0.5 is
     * Slow.
     */
    fun durationColor(seconds: Double): Color = when {
        seconds < 0.2 -> Fast
        seconds < 0.5 -> Medium
        else -> Slow
    }
}
