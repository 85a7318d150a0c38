/*
 * Single-method seam that decides how and where a suspend block runs.
 */
package net.cybetec.devtools.notify

fun interface PushDispatch { fun run(block: suspend () -> Unit) }
