package net.cybetec.devtools.pairing

import android.os.Build
import net.cybetec.devtools.data.BackendHttp
import net.cybetec.devtools.data.BackendSettings
import net.cybetec.devtools.data.DeviceCredentials
import net.cybetec.devtools.data.DeviceJwtStore
import net.cybetec.devtools.data.Diag
import net.cybetec.devtools.data.Iso8601
import net.cybetec.devtools.data.cybetecJson
import net.cybetec.devtools.pairing.signout.PushDeregisterStep
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Pairs this device to the signed-in user through the `device-pair` function and keeps the issued
 * device JWT in [jwtStore]; [unpair] forgets it. Blocking.
 */
class DevicePairingService(
    private val jwtStore: DeviceJwtStore,
    private val sessionStore: UserSessionRepository,
) {

    /**
     * @throws NotSignedInException with no stored session, or when the function rejects the bearer.
     * @throws OwnerClaimDeniedException when the device belongs to another account.
     * @throws PairHttpException for any other non-2xx answer.
     */
    fun pair(appVersion: String, build: String): PairResponse {
        val session = sessionStore.read() ?: throw NotSignedInException()
        val uuid = jwtStore.deviceUuid
        val body = PairRequestBody(
            device_uuid = uuid,
            name = jwtStore.deviceName,
            model = Build.MODEL,
            os = "android",
            os_version = Build.VERSION.RELEASE,
            setup = PairSetup(
                PairSetupApp(APP_NAME, appVersion, build),
                PairSetupDevice(Build.MODEL, "${Build.MANUFACTURER} ${Build.MODEL}", "Android", Build.VERSION.RELEASE),
                PairSetupStreaming(uuid),
            ),
        )
        val (code, text) = post("device-pair", session.accessToken, cybetecJson.encodeToString(PairRequestBody.serializer(), body))
        if (code == 401) throw NotSignedInException()
        if (code !in 200..299) {
            throw if (text.contains("owner_claim_denied")) OwnerClaimDeniedException() else PairHttpException(code, text)
        }
        val response = cybetecJson.decodeFromString(PairResponse.serializer(), text)
        jwtStore.write(DeviceCredentials(response.token, response.jti, uuid, Iso8601.parse(response.expires_at)))
        response.name?.let { jwtStore.deviceName = it }
        Diag.i("device paired uuid=$uuid owner=${response.owner_user_id}")
        return response
    }

    /**
     * Unpairs this device: [pushDeregister] runs first, while the device JWT is still stored; the
     * backend is told (best effort, so this works offline and signed out); then the JWT is cleared.
     */
    fun unpair(pushDeregister: PushDeregisterStep? = null) {
        pushDeregister?.deregister()
        jwtStore.read()?.let { creds ->
            runCatching { post("device-unpair", creds.token, "{}") }
                .onFailure { Diag.w("device-unpair call failed; clearing locally", it) }
        }
        jwtStore.clear()
        Diag.i("device unpaired")
    }

    private fun post(function: String, bearer: String, body: String): Pair<Int, String> {
        val request = Request.Builder()
            .url("${BackendSettings.baseUrl}/functions/v1/$function")
            .header("apikey", BackendSettings.anonKey)
            .header("Authorization", "Bearer $bearer")
            .post(body.toRequestBody(BackendHttp.JSON))
            .build()
        return BackendHttp.client.newCall(request).execute().use { it.code to it.body?.string().orEmpty() }
    }

    private companion object {
        const val APP_NAME = "net.cybetec.devtools"
    }
}
