/*
 * Maps each TokenKind to one colour from a palette passed in at construction. colorFor has one
 * branch per kind and no else, so adding a TokenKind fails to compile until a colour is added
 * here.
 */
package net.cybetec.devtools.ui.traffic.format

import androidx.compose.ui.graphics.Color

/** Per-kind colour palette. */
class CodeColors(
    val plain: Color,
    val key: Color,
    val string: Color,
    val number: Color,
    val keyword: Color,
    val punctuation: Color,
    val tag: Color,
    val attrName: Color,
    val attrValue: Color,
    val comment: Color,
) {
    fun colorFor(kind: TokenKind): Color = when (kind) {
        TokenKind.PLAIN -> plain
        TokenKind.KEY -> key
        TokenKind.STRING -> string
        TokenKind.NUMBER -> number
        TokenKind.KEYWORD -> keyword
        TokenKind.PUNCTUATION -> punctuation
        TokenKind.TAG -> tag
        TokenKind.ATTR_NAME -> attrName
        TokenKind.ATTR_VALUE -> attrValue
        TokenKind.COMMENT -> comment
    }
}
