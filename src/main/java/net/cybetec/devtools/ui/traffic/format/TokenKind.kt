/*
 * Kinds that the JSON and HTML tokenizers assign to each token.
 */
package net.cybetec.devtools.ui.traffic.format

enum class TokenKind {
    PLAIN,
    KEY,
    STRING,
    NUMBER,
    KEYWORD,
    PUNCTUATION,
    TAG,
    ATTR_NAME,
    ATTR_VALUE,
    COMMENT,
}
