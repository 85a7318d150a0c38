package net.cybetec.devtools.ui.traffic.format

/** A lexical token emitted from a body string. */
data class Token(val kind: TokenKind, val text: String)
