/*
 * Each getter is composable and reads its translation through tOr at call time, falling back to
 * the English default given beside the key.
 */
package net.cybetec.devtools.busybro

import androidx.compose.runtime.Composable
import net.cybetec.devtools.i18n.tOr

/** Localized top-bar copy of the BusyBro chat screen. */
object BusyBroCopy {
    val title: String @Composable get() = tOr("android.busybro.title", "BusyBro")
    val sessions: String @Composable get() = tOr("android.busybro.chats", "Chats")
    val newChat: String @Composable get() = tOr("android.busybro.newChat", "New chat")
}
