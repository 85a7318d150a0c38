/*
 * Pairs a device uuid with the token sent alongside each RPC.
 */
package net.cybetec.devtools.notify

data class DeviceTokenSnapshot(val deviceUuid: String, val token: String)
