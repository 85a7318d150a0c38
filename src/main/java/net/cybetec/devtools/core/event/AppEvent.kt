/*
 * Defines the closed set of events that EventBus carries; being sealed, a when over AppEvent needs
 * no else branch.
 */
package net.cybetec.devtools.core.event

/** Typed in-process domain events. */
sealed interface AppEvent {
    data class DeviceRenamed(val name: String) : AppEvent
    data object DeviceUnpaired : AppEvent
    data class SettingsChanged(val changedKeys: List<String>) : AppEvent
    data object Unauthorized : AppEvent
}
