package net.cybetec.devtools.capture

/** Capture state: off, connecting the VPN service, or capturing traffic. */
enum class CaptureMode { OFF, CONNECTING, CAPTURING }
