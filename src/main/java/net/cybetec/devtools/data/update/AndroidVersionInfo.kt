package net.cybetec.devtools.data.update

/** The Android build the dashboard expects, from `components.android` in /api/version. */
data class AndroidVersionInfo(val build: Int, val version: String?)
