package net.cybetec.devtools.pairing.signout

/** Removes this device's push token from the backend; true when it was removed. Blocking. */
fun interface PushDeregisterStep {
    fun deregister(): Boolean
}
