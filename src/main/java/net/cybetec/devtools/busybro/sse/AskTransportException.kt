package net.cybetec.devtools.busybro.sse

import java.io.IOException

/** Wrap a transport-level IOException. */
class AskTransportException(cause: IOException) : Exception(cause.message, cause)
