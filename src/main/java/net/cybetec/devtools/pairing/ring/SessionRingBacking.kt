package net.cybetec.devtools.pairing.ring

/** Minimal key-value backing for the session ring. */
interface SessionRingBacking {
    fun readData(account: String): String?
    fun writeData(value: String, account: String)
    fun delete(account: String)
}
