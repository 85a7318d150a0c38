package net.cybetec.devtools.pairing

import java.time.Instant

/** Repository for the **user** session. */
interface UserSessionRepository {
  fun read(): UserSession?

  fun write(session: UserSession)

  fun clear()

  /**
   * True even for an expired session. Use isSignedIn when expiry matters.
   */
  fun hasSession(): Boolean = read() != null

  /** True when a non-expired session is present. */
  fun isSignedIn(): Boolean = read()?.expiresAt?.isAfter(Instant.now()) == true
}
