package net.cybetec.devtools.capture.mitm

/**
 * Storage for the decrypt-pump switch.
 */
interface DecryptPumpStore {
    /**
     * Returns the persisted switch. save(enabled) sets what a later load returns.
     */
    fun load(): Boolean
    fun save(enabled: Boolean)
}
