package net.cybetec.devtools.capture.mitm

/** Reason for a host's MITM decision, with its wire form. */
enum class MitmReason(val wire: String) {
    /**
     * The wire strings are the external form; changing one changes output, while renaming a
     * constant does not.
     */
    PAUSED("paused"),

    ALWAYS_BYPASS("always-bypass"),

    MITM_ALL_HOSTS("mitm-all-hosts"),

    IN_SSL_LIST("in-ssl-list"),

    NOT_IN_SSL_LIST("not-in-ssl-list");
}
