package net.cybetec.devtools.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Compose integration: provide the reactive [LocalizationState] down the tree and read
 * it via [t].
 */
public val LocalLocalizer: ProvidableCompositionLocal<LocalizationState> =
    staticCompositionLocalOf { LocalizationState.EMPTY }

/** Provide reactive localization from a [LocalizationStore] for the subtree. */
@Composable
public fun LocalizationProvider(store: LocalizationStore, content: @Composable () -> Unit) {
    // Each new store state recomposes this provider.
    val state by store.state.collectAsState()
    // Because the local is static, a new state recomposes the whole subtree, not just the readers.
    CompositionLocalProvider(LocalLocalizer provides state, content = content)
}

/** Resolve a key for the current locale (recomposes on locale/slice change). */
@Composable
public fun t(key: String): String = LocalLocalizer.current.t(key)

/** Resolve a key with args. */
@Composable
public fun t(key: String, vararg args: Pair<String, Any?>): String =
    LocalLocalizer.current.t(key, args.toMap())

/** Resolve a key with an args map. */
@Composable
public fun t(key: String, args: Map<String, Any?>): String =
    LocalLocalizer.current.t(key, args)

/** Resolve with an explicit [default] and args. */
@Composable
public fun tOr(key: String, default: String, vararg args: Pair<String, Any?>): String =
    LocalLocalizer.current.t(key, args.toMap(), default)
