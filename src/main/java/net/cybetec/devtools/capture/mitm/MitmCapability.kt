package net.cybetec.devtools.capture.mitm

import java.util.concurrent.atomic.AtomicBoolean

/** Process-wide MITM capability: holds the Decrypt-mode pump-enabled
 *  flag, persisted through the bound [DecryptPumpStore]. */
object MitmCapability {

    @Volatile private var store: DecryptPumpStore? = null
    private val enabled = AtomicBoolean(false)

    /** Bind the persisted store and load the durable MITM flag. */
    fun bind(store: DecryptPumpStore) {
        // The loaded value overwrites anything set before binding.
        this.store = store
        enabled.set(store.load())
    }

    /** Persisted Decrypt-mode enable ("pump" on). */
    var decryptPumpEnabled: Boolean
        get() = enabled.get()
        set(value) {
            enabled.set(value)
            // Before bind there is no store, so the value is kept in memory only and is not
            // persisted.
            store?.save(value)
        }

    fun resetForTest() {
        store = null
        enabled.set(false)
    }
}
