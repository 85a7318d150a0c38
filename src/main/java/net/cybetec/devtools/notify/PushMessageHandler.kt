/*
 * Callback that consumes a PushMessage and can be written as a lambda.
 */
package net.cybetec.devtools.notify

fun interface PushMessageHandler { fun handle(message: PushMessage) }
