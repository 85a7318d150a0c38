package net.cybetec.devtools.core.identity

/** Stored pairing credential of this device. */
interface CredentialStore {
    /**
     * This interface gives callers no way to change it except clear().
     */
    fun isPaired(): Boolean
    fun clear()
}
