/*
 * Lists the body categories that BodyCodec.kindOf chooses between.
 */
package net.cybetec.devtools.ui.traffic.format

enum class BodyKind { NONE, JSON, HTML, IMAGE, TEXT, BINARY }
