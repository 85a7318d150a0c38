package net.cybetec.devtools.pairing.ring

/**
 * In-memory backing, so the ring and installer can be driven without a Context.
 */
class InMemoryRingBacking : SessionRingBacking {
    private val map = HashMap<String, String>()
    override fun readData(account: String): String? = map[account]
    override fun writeData(value: String, account: String) {
        map[account] = value
    }
    override fun delete(account: String) {
        map.remove(account)
    }
}
