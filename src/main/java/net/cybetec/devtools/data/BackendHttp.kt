package net.cybetec.devtools.data

import java.net.Proxy
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

/**
 * Shared HTTP plumbing for the backend: one [OkHttpClient] with one set of timeouts, and the
 * JSON media type used for request bodies.
 *
 * Timeouts cover connect + socket reads + writes, not total wall-clock time.
 */
internal object BackendHttp {
    /** Shared JSON media type — pass to `toRequestBody(JSON)` for every JSON body. */
    val JSON = "application/json".toMediaType()

    /**
     * A single shared client lets every backend call reuse one connection pool. Read and write
     * timeouts apply to each socket operation, so a steady transfer may run longer than 30
     * seconds.
     */
    val client: OkHttpClient =
        OkHttpClient
            .Builder()
            // No system proxy: requests always go direct.
            .proxy(Proxy.NO_PROXY)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
}
