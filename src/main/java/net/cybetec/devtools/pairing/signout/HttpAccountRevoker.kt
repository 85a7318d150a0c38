package net.cybetec.devtools.pairing.signout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.cybetec.devtools.data.BackendHttp
import net.cybetec.devtools.data.Diag
import net.cybetec.devtools.pairing.GoTrueClient
import net.cybetec.devtools.pairing.oauth.FirstPartyTokenProvider
import net.cybetec.devtools.pairing.ring.AccountSwitchFlow
import okhttp3.Request

/**
 * [AccountRevoker] over HTTP: a GoTrue logout (local, or global for sign-out everywhere) for
 * the active token; a parked one runs [AccountSwitchFlow.parkedRemovalSteps] (the slot itself is
 * deleted by the caller). Best effort: a failed step is logged and the local sign-out goes on.
 */
class HttpAccountRevoker : AccountRevoker {
    private val goTrue = GoTrueClient()

    override suspend fun revokeActive(accessToken: String, scope: SignOutScope) = withContext(Dispatchers.IO) {
        runCatching { goTrue.logout(accessToken, scope) }
            .onFailure { Diag.w("revoke: logout of the active session failed", it) }
        Unit
    }

    override suspend fun revokeParked(refreshToken: String) = withContext(Dispatchers.IO) {
        var accessToken: String? = null
        for (step in AccountSwitchFlow.parkedRemovalSteps) {
            runCatching {
                when (step) {
                    "exchangeParkedRefresh" -> accessToken = goTrue.refresh(refreshToken).access_token
                    "revokeFirstPartyTokens" -> accessToken?.let { revokeFirstPartyTokens(it) }
                    "gotrueLogoutScopeLocal" -> accessToken?.let { goTrue.logout(it, SignOutScope.LOCAL) }
                }
            }.onFailure { Diag.w("revoke parked: $step failed", it) }
        }
    }

    private fun revokeFirstPartyTokens(accessToken: String) {
        val request = Request.Builder()
            .url(FirstPartyTokenProvider.MCP_BASE_URL.trimEnd('/') + "/first-party-token")
            .header("Authorization", "Bearer $accessToken")
            .delete()
            .build()
        BackendHttp.client.newCall(request).execute().close()
    }
}
