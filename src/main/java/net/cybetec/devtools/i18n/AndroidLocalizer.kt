/*
 * Exposes a LocalizationStore through the Localizer interface, passing every translation call and
 * the state flow straight to that store. Instances come only from the companion factories, which
 * build a new store or wrap an existing one.
 */
package net.cybetec.devtools.i18n

import android.content.Context
import kotlinx.coroutines.flow.StateFlow
import net.cybetec.devtools.core.i18n.Localizer

/**
 * 描述：Android 侧本地化门面。
 *
 * 说明：
 * - 基于 [LocalizationStore] + [LocalizationState]
 */
class AndroidLocalizer private constructor(
    val store: LocalizationStore
) : Localizer {
    /**
     * Read from the store on each access, so observers collect the store's own flow.
     */
    val state: StateFlow<LocalizationState>
        get() = store.state

    override fun t(key: String, args: Map<String, Any?>): String = store.t(key, args)

    /**
     * The extra default is passed to the store along with key and args, and the store decides when
     * it is used.
     */
    fun t(key: String, args: Map<String, Any?> = emptyMap(), default: String): String =
        store.t(key, args, default)

    companion object {
        /**
         * 创建一个 Android 本地化门面（assets seed + filesDir 缓存 + 默认客户端）。
         */
        fun create(
            context: Context,
        ): AndroidLocalizer {
            // The seed source and the file storage get the application context, not the context
            // the caller passed in.
            val appContext = context.applicationContext
            return AndroidLocalizer(
                LocalizationStore(
                    AssetSeedSource(appContext),
                    FileCatalogStorage(appContext),
                    LocalizationClient(),
                    { DevicePreferredLocales.current() },
                )
            )
        }

        /**
         * 从已构建好的 [LocalizationStore] 创建门面。
         */
        fun wrapping(store: LocalizationStore): AndroidLocalizer = AndroidLocalizer(store)
    }
}
