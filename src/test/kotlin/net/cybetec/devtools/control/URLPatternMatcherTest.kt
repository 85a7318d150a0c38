package net.cybetec.devtools.control

import net.cybetec.devtools.control.match.URLPatternMatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class URLPatternMatcherTest {
    private fun m(url: String, p: String) = URLPatternMatcher.matches(url, listOf(p))

    @Test
    fun patternFormsOfTheEditors() {
        // Host, exact and wildcard (the wildcard covers the parent, not a look-alike).
        assertTrue(m("https://app.x.com/a?b=1", "app.x.com"))
        assertTrue(m("https://x.com/", "*.x.com"))
        assertTrue(m("https://deep.app.x.com:8443/", "*.x.com"))
        assertFalse(m("https://badx.com/", "*.x.com"))
        // Host + path globs, with or without the query, scheme in the pattern ignored.
        assertTrue(m("https://example.com/path?q=1", "example.com/path"))
        assertFalse(m("https://example.com/path/more", "example.com/path"))
        assertTrue(m("http://api.example.com/v1/users", "*.example.com/*"))
        assertTrue(m("https://Example.com/API/x", "https://example.com/api/*"))
        // Regular expressions (the script editor's form), searched in the whole URL.
        assertTrue(m("https://cdn.site.io/img/1.png", """\.png$"""))
        assertFalse(m("https://cdn.site.io/img/1.png", "(unclosed"))
        assertTrue(m("https://any/", "*"))
        assertFalse(m("https://any/", "  "))
        assertEquals("b.com", URLPatternMatcher.firstMatch("https://b.com/", listOf("a.com", "b.com", "*")))
    }
}
