package net.cybetec.devtools.capture.mitm

/** Why the capture engine could not be installed; [wire] is the stable on-wire value. */
enum class EngineFailure(val wire: String) {
    /**
     * The strings are stable on-wire values. A constant may be renamed, but its string must not
     * change.
     */
    NO_CONTAINER("no_container"),
    NO_CA("no_ca"),
    NO_CA_KEY("no_ca_key"),
    CA_KEY_UNUSABLE("ca_key_unusable"),
    KEYGEN("keygen"),
    KEYCHAIN("keychain"),
    PROXY_INIT("proxy_init"),

    /** The engine was not needed: the one reason that is NOT a fault, so [indicatesFault] is false. */
    NOT_NEEDED("not_needed"),
    ;

    /** True for every reason except [NOT_NEEDED]. */
    val indicatesFault: Boolean get() = this != NOT_NEEDED
}
