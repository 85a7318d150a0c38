/*
 * Signals a denied owner claim because another account already owns the device.
 */
package net.cybetec.devtools.pairing

class OwnerClaimDeniedException : Exception("owner_claim_denied — device owned by another account")
