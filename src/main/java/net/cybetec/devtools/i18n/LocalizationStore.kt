package net.cybetec.devtools.i18n

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import net.cybetec.devtools.core.i18n.Localizer

/**
 * Owns the catalog lifecycle: memory + on-device store + network, and publishes immutable
 * resolved [LocalizationState] snapshots via [state].
 *
 *  - ONE immutable [state] snapshot is published per apply → readers can't see
 *    locale X with catalog Y mixed.
 *  - user selections are STORED PENDING and resolved at publish time.
 *  - single-flight ([fetchInFlight]) → overlapping refresh triggers return immediately.
 */
class LocalizationStore(
    private val seedSource: SeedSource = EmptySeedSource,
    private val storage: CatalogStorage = InMemoryCatalogStorage(),
    private val client: CatalogSource = LocalizationClient(),
    private val preferredLanguages: () -> List<String> = { emptyList() },
    private val formatter: IcuFormatter = IcuFormatter(),
) : Localizer {

    private val working = LocalizationCatalog()
    // For example "fr/common" maps to "3"; if the manifest still says "3", that slice is not
    // fetched again.
    private val loadedVersions = HashMap<String, String>()          // "<locale>/<ns>" -> version
    private val fetchInFlight = AtomicBoolean(false)
    private var manifest: I18nManifest = I18nManifest.EMPTY
    private var revision = 0

    // Pending user/session inputs (resolved at publish).
    private var onDeviceOverride: String? = null
    private var userLocale: String? = null
    private var remoteDeviceLocale: String? = null

    // Readers before boot() get EMPTY, so every lookup shows its key.
    private val _state = MutableStateFlow(LocalizationState.EMPTY)
    val state: StateFlow<LocalizationState> = _state.asStateFlow()

    override fun t(key: String, args: Map<String, Any?>): String = _state.value.t(key, args)

    /** Missing-key fallback. See [LocalizationState.t]. */
    fun t(key: String, args: Map<String, Any?> = emptyMap(), default: String): String =
        _state.value.t(key, args, default)

    /**
     * SYNCHRONOUS & NETWORK-FREE:
     * seed → working catalog, then on-device cached manifest + versions + slices, then the
     * first snapshot is published.
     */
    fun boot() {
        SeedCatalog.parse(seedSource.readSeed())?.let { seed ->
            SeedCatalog.mergeInto(working, seed)
            // The seed manifest is used only when none is set yet; a readable stored manifest
            // loaded next replaces it.
            if (manifest.locales.isEmpty()) manifest = seed.manifest
        }
        storage.loadManifestJson()?.let { raw ->
            runCatching { manifest = i18nJson.decodeFromString(I18nManifest.serializer(), raw) }
        }
        loadedVersions.putAll(storage.loadVersions())
        // Rehydrate the on-device slices for every enabled code; unreadable slices are skipped.
        for (ns in Locales.NAMESPACES) for (code in manifest.enabledCodes) {
            // Runs after the manifest is settled, because the codes to load come from
            // manifest.enabledCodes.
            val raw = storage.loadSliceJson(code, ns) ?: continue
            runCatching {
                working.merge(code, ns, i18nJson.decodeFromString(
                    MapSerializer(String.serializer(), String.serializer()), raw))
            }
        }
        // Publishes even when nothing loaded, so the state moves off EMPTY.
        publish()
    }

    /**
     * Runs [boot], then launches [fetchAndApply] on [Dispatchers.IO] in [scope].
     */
    fun bootAndFetch(scope: CoroutineScope) {
        boot()
        // boot() runs first on the caller's thread, so a snapshot exists before any network work.
        scope.launch(Dispatchers.IO) { fetchAndApply() }
    }

    /** Blocking fetch of the manifest and any changed slices. Returns whether any slice changed. */
    fun fetchAndApply(): Boolean {
        // A second caller gets false, the same result as "nothing changed".
        if (!fetchInFlight.compareAndSet(false, true)) return false   // single-flight
        try {
            // Returning here publishes nothing; the finally block still clears the flag.
            val m = client.fetchManifest() ?: return false            // unreachable → keep current
            manifest = m
            // The manifest is saved before any slice, so the next boot sees it even if every slice
            // fetch fails.
            storage.saveManifestJson(i18nJson.encodeToString(I18nManifest.serializer(), m))

            val code = negotiate()
            // Only the chain for the negotiated locale is fetched, not every enabled locale.
            val chained = LocaleResolution.chain(code, m.fallbacks, m.defaultLocale)

            var changed = false
            for (ns in Locales.NAMESPACES) {
                val nsEntries = m.namespaces[ns] ?: continue
                for (c in chained) {
                    val entry = nsEntries[c] ?: continue
                    val versionKey = "$c/$ns"
                    if (loadedVersions[versionKey] == entry.version) continue  // unchanged — skip the fetch
                    // A failed fetch leaves the old version recorded, so the next run retries it.
                    val fetched = client.fetchSlice(entry, c, ns) ?: continue // fail/corrupt → keep last-good
                    working.merge(c, ns, fetched.slice.entries)
                    storage.saveSliceJson(c, ns, fetched.rawJson)
                    loadedVersions[versionKey] = entry.version
                    changed = true
                }
            }
            // Versions are written only after at least one slice actually changed.
            if (changed) storage.saveVersions(loadedVersions)
            // Always publishes, because the new manifest can change the locale, fallbacks, RTL or
            // default.
            publish()
            return changed
        } finally {
            fetchInFlight.set(false)
        }
    }

    // --- user selections: stored pending, re-resolved at publish ---

    /**
     * Pin a locale outright (highest priority). Pass `null` (or "") to CLEAR it. Does NOT
     * refetch; it only re-publishes.
     */
    fun setLocaleOverride(code: String?) { onDeviceOverride = code?.takeIf { it.isNotEmpty() }; publish() }
    // An empty string clears the value, the same as null.
    fun setUserLocale(code: String?) { userLocale = code?.takeIf { it.isNotEmpty() }; publish() }
    fun setRemoteDeviceLocale(code: String?) { remoteDeviceLocale = code?.takeIf { it.isNotEmpty() }; publish() }
    // preferredLanguages() is read again on every publish.
    fun onDeviceLocaleChanged() { publish() }     // OS locale change re-resolves

    /** Negotiate the locale; the pending override wins over the user locale, which wins over the remote device locale. */
    private fun negotiate(): String = LocaleResolution.resolve(
        preferredLanguages(), manifest.enabledCodes,
        onDeviceOverride ?: userLocale ?: remoteDeviceLocale,
        manifest.defaultLocale,
    )

    /** Build + publish the next immutable snapshot. Synchronized: fetches and setters both call it. */
    @Synchronized
    private fun publish() {
        val code = negotiate()
        val snapshot = LocalizationState(
            catalog = working,
            effectiveLocale = code,
            isRtl = manifest.isRtl(code),
            fallbacks = manifest.fallbacks,
            defaultLocale = manifest.defaultLocale,
            revision = ++revision,
            formatter = formatter,
        )
        _state.value = snapshot                // ONE atomic write
    }
}
