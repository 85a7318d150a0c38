package net.cybetec.devtools.notify

/** What a data-only push asks the app to do; [command] is the push data's `command` value. */
enum class SilentPushAction(val command: String?) {
    VpnOff("vpn-off"),
    VpnOn("vpn-on"),
    VpnToggle("vpn-toggle"),
    Unpair("unpair"),
    BuildAvailable("build-available"),
    PacProbe("pac-probe"),
    BusyBroMessage("busybro-message"),
    OpenSheet("open-sheet"),
    Actionable("actionable"),
    None(null),
}
