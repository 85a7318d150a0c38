package net.cybetec.devtools.data

/** Thrown when there is no valid device JWT. */
class NotPairedException : SupabaseException("Not paired — no valid device JWT")
