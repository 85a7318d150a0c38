/*
 * Exception whose message tells the user to sign in again before pairing.
 */
package net.cybetec.devtools.pairing

class NotSignedInException : Exception("Not signed in — sign in again, then pair")
