/*
 * DeepLinkRoute.parse maps custom-scheme and https links to routes and returns null for any link
 * it does not know. DeepLinkRouter.handle turns a link into pendingRoute and falls back to Home,
 * and consume clears it.
 */
package net.cybetec.devtools.data

import net.cybetec.devtools.data.deeplink.DeepLinkRoute
import net.cybetec.devtools.deeplink.DeepLinkRouter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeepLinkRouteTest {
    @Test fun customSchemeAndHttpsLinksSplitIntoRoutes() {
        assertEquals(DeepLinkRoute.Request("abc"), DeepLinkRoute.parse("cybetec-devtools://request/abc"))
        assertEquals(DeepLinkRoute.SetupCert, DeepLinkRoute.parse("https://host.test/app/setup/cert"))
        // Query values are percent-decoded, so t%201 becomes "t 1", and unrelated parameters are
        // ignored.
        assertEquals(DeepLinkRoute.BusyBro("t 1"), DeepLinkRoute.parse("cybetec-devtools://busybro?x=1&thread=t%201"))
        // The first code value wins (c1, not c9), and the verifier is read from the fragment.
        assertEquals(
            DeepLinkRoute.Federation("c1", "v2"),
            DeepLinkRoute.parse("https://host.test/auth/federation?code=c1&code=c9#fed_verifier=v2"),
        )
        assertEquals(DeepLinkRoute.Home, DeepLinkRoute.parse("https://host.test/app/home"))
    }

    @Test fun unknownOrIncompleteLinksGiveNullAndTheRouterFallsBackHome() {
        // A known scheme with an unrouted path gives null, and so does any other scheme.
        assertNull(DeepLinkRoute.parse("cybetec-devtools://auth/log-in"))
        assertNull(DeepLinkRoute.parse("ftp://host/settings"))
        val router = DeepLinkRouter()
        router.handle("cybetec-devtools://nowhere/at/all")
        assertEquals(DeepLinkRoute.Home, router.pendingRoute.value)
        // A null link also leaves Home pending.
        router.handle(null)
        assertEquals(DeepLinkRoute.Home, router.pendingRoute.value)
        // After consume, nothing is pending.
        router.consume()
        assertNull(router.pendingRoute.value)
    }
}
