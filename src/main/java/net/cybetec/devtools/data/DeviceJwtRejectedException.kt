package net.cybetec.devtools.data

/**
 * Signals that the backend rejected the device JWT (HTTP 401); the user has to pair again.
 */
class DeviceJwtRejectedException : SupabaseException("Device JWT rejected (401) — credentials cleared, re-pair required")
