package net.cybetec.devtools.control.script

import net.cybetec.devtools.core.settings.AppSettings

/**
 * Gate that keeps scripts dark unless the script engine is switched on.
 */
object ScriptEngineGate {

    /** Scripts are armed only when [flag] is exactly `true`. */
    fun scriptsAreArmed(flag: Boolean?): Boolean = flag == true

    /**
     * If scripts are not armed and a script table is present, return a copy of
     * [settings] with the scripts cleared; otherwise return [settings] unchanged.
     */
    fun enforceDark(settings: AppSettings): AppSettings =
        if (!scriptsAreArmed(settings.scriptEngineEnabled) && settings.scripts.isNotEmpty()) {
            // Only the script table is dropped; every other setting is kept. A null flag counts as
            // not armed.
            settings.copy(scripts = emptyList())
        } else {
            // Armed, or already empty: the same instance comes back and nothing is copied.
            settings
        }
}
