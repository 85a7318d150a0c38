package net.cybetec.devtools.pairing.signout

/** Unpairs this device as part of a sign-out. Blocking. */
fun interface DeviceUnpairStep {
    fun unpair()
}
