package net.cybetec.devtools.control.connection

/** Persistence the [ConnectionTypeReporter] reads/writes its last-reported marker through. */
internal interface ConnTypeMarkerStore {
    /**
     * Null when nothing has been reported yet, so the next known mode is written.
     */
    fun read(): String?
    fun write(value: String)
}
