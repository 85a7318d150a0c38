package net.cybetec.devtools.control.connection

/** The upsert of `settings_device.connection_type` the [ConnectionTypeReporter] drives;
 *  [BackendConnTypeUpserter] binds it to the real control backend. Returns true on success. */
internal interface ConnTypeUpserter {
    /**
     * False on any failure; the reporter then leaves its marker and throttle time unchanged.
     */
    fun upsert(connectionType: String): Boolean
}
