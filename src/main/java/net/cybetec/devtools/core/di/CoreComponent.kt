/*
 * Groups the shared core services behind one interface, so platform code reaches all of them
 * through a single object.
 */
package net.cybetec.devtools.core.di

import net.cybetec.devtools.core.event.EventBus
import net.cybetec.devtools.core.i18n.Localizer
import net.cybetec.devtools.core.identity.CredentialStore
import net.cybetec.devtools.core.identity.DeviceIdentity
import net.cybetec.devtools.core.settings.SettingsRepository

/**
 * Platform-facing aggregate for the shared core services.
 */
interface CoreComponent {
    val settingsRepository: SettingsRepository
    val eventBus: EventBus
    val deviceIdentity: DeviceIdentity
    val credentialStore: CredentialStore
    /**
     * Its one-argument t forwards to the two-argument form with an empty argument map.
     */
    val localizer: Localizer
}
