package net.cybetec.devtools.notify

import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging

import net.cybetec.devtools.data.Diag

/** Best-effort current-token fetch. Returns null if Firebase is not configured or not initialized. */
object FcmToken {
    fun current(): String? = try {
        // Tasks.await blocks the caller and throws on the main thread; any failure yields null.
        Tasks.await(FirebaseMessaging.getInstance().token)
    } catch (t: Throwable) {
        Diag.d("FCM token unavailable (no Firebase config / not initialized): ${t.message}")
        null
    }
}
