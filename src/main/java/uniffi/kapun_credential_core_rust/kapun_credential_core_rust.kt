/*
 * Claim paths and the presentation specification version shared by the credential bindings.
 */
package uniffi.kapun_credential_core_rust

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonPrimitive
import uniffi.runtime.FfiConverterJson

/** One step of a claim path: an object key or an array index. */
@Serializable(with = PointerPartSerializer::class)
sealed class PointerPart {
    data class String(val v1: kotlin.String) : PointerPart()
    data class Index(val v1: ULong) : PointerPart()
}

/**
 * Writes each part as a bare JSON primitive, so a path reads as ["address", 0] and not as tagged
 * objects.
 */
object PointerPartSerializer : KSerializer<PointerPart> {
    override val descriptor = JsonPrimitive.serializer().descriptor

    override fun serialize(encoder: Encoder, value: PointerPart) = JsonPrimitive.serializer().serialize(
        encoder,
        when (value) {
            is PointerPart.String -> JsonPrimitive(value.v1)
            is PointerPart.Index -> JsonPrimitive(value.v1.toLong())
        },
    )

    override fun deserialize(decoder: Decoder): PointerPart {
        val primitive = JsonPrimitive.serializer().deserialize(decoder)
        // Any quoted string, even "1", becomes a key, and only an unquoted number becomes an
        // Index; toULong throws on a negative or fractional number and on true, false or null.
        return if (primitive.isString) PointerPart.String(primitive.content) else PointerPart.Index(primitive.content.toULong())
    }
}

@Serializable
enum class SpecVersion { DRAFT, FINAL }

/**
 * SpecVersion crosses the boundary as its JSON, which is the quoted constant name, such as
 * "DRAFT".
 */
object FfiConverterTypeSpecVersion : FfiConverterJson<SpecVersion>(SpecVersion.serializer())
