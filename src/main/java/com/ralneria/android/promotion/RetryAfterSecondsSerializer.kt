package com.ralneria.android.promotion

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads a retry-after value sent either as a JSON number of seconds or as a string (seconds or an
 * ISO-8601 instant) and keeps it as text; the account code parses it.
 */
@OptIn(ExperimentalSerializationApi::class)
object RetryAfterSecondsSerializer : KSerializer<String?> {
    /**
     * The descriptor is a nullable string, so the field may be absent or null and stays text
     * either way.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("RetryAfterSeconds", PrimitiveKind.STRING).nullable

    override fun deserialize(decoder: Decoder): String? {
        // This cast ties the serializer to the Json format. Any other decoder throws
        // ClassCastException.
        val element = (decoder as JsonDecoder).decodeJsonElement()
        // A number such as 60 becomes "60", and a string keeps its unquoted text. A JSON null, an
        // object or an array gives null.
        return if (element is JsonPrimitive && element !is JsonNull) element.content else null
    }

    override fun serialize(encoder: Encoder, value: String?) {
        if (value == null) encoder.encodeNull() else encoder.encodeString(value)
    }
}
