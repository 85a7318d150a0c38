package net.cybetec.devtools.ui.editors

import net.cybetec.devtools.ui.editors.model.DeviceDirectory

/**
 * Все зависимости редакторов: мутатор настроек, колбэки breakpoint-ов и справочник устройств.
 */
public data class EditorBindings(
    val mutator: SettingsMutator,
    val breakpoints: BreakpointBindings,
    val devices: DeviceDirectory,
)
