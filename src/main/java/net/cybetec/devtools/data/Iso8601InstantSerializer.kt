/*
 * Lets kotlinx.serialization store Instant fields as text; encoding cuts digits below one
 * millisecond, so a decoded value can differ from the original.
 */
package net.cybetec.devtools.data

import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * [KSerializer] for [Instant] fields. Encoding is `Iso8601.emitFractional` (fixed
 * millisecond fraction, always UTC Z); decoding is `Iso8601.parse`.
 */
object Iso8601InstantSerializer : KSerializer<Instant> {
    /**
     * A primitive string kind, so formats carry the value as a plain string.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("Iso8601Instant", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Instant) {
        encoder.encodeString(Iso8601.emitFractional(value))
    }

    /**
     * Text that neither Instant.parse nor OffsetDateTime.parse accepts throws
     * DateTimeParseException.
     */
    override fun deserialize(decoder: Decoder): Instant = Iso8601.parse(decoder.decodeString())
}
