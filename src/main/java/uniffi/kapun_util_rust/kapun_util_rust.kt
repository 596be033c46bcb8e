/*
 * A JSON value as the bindings carry it, and its serializer to and from plain JSON.
 */
package uniffi.kapun_util_rust

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.*

sealed class Value {
    object Null : Value()
    data class Boolean(val v1: kotlin.Boolean) : Value()
    data class Integer(val v1: Long) : Value()
    data class Float(val v1: Double) : Value()
    data class String(val v1: kotlin.String) : Value()
    data class Array(val v1: List<Value>) : Value()
    data class Object(val v1: Map<kotlin.String, Value>) : Value()
}

/**
 * Value maps one-to-one onto JsonElement and reuses its serializer, so it works only with the Json
 * format.
 */
object ValuePolySerializer : KSerializer<Value> {
    override val descriptor = JsonElement.serializer().descriptor

    override fun serialize(encoder: Encoder, value: Value) = JsonElement.serializer().serialize(encoder, toJson(value))

    override fun deserialize(decoder: Decoder) = fromJson(JsonElement.serializer().deserialize(decoder))

    /**
     * Recurses through arrays and objects, and an object keeps its map's key order.
     */
    private fun toJson(value: Value): JsonElement = when (value) {
        Value.Null -> JsonNull
        is Value.Boolean -> JsonPrimitive(value.v1)
        is Value.Integer -> JsonPrimitive(value.v1)
        is Value.Float -> JsonPrimitive(value.v1)
        is Value.String -> JsonPrimitive(value.v1)
        is Value.Array -> JsonArray(value.v1.map(::toJson))
        is Value.Object -> JsonObject(value.v1.mapValues { toJson(it.value) })
    }

    private fun fromJson(element: JsonElement): Value = when (element) {
        // JsonNull is itself a JsonPrimitive, so this branch must come before the primitive one.
        JsonNull -> Value.Null
        is JsonArray -> Value.Array(element.map(::fromJson))
        is JsonObject -> Value.Object(element.mapValues { fromJson(it.value) })
        is JsonPrimitive -> when {
            // The checks run in order: a quoted "true" or "12" stays a String, an unquoted true or
            // false becomes a Boolean, and a number with '.', 'e' or 'E' becomes a Float (1.5e3
            // gives 1500.0). Any other number, such as 1990, becomes an Integer, and long throws
            // past Long's range.
            element.isString -> Value.String(element.content)
            element.booleanOrNull != null -> Value.Boolean(element.boolean)
            // A number without fraction or exponent stays an integer.
            element.content.any { it in ".eE" } -> Value.Float(element.double)
            else -> Value.Integer(element.long)
        }
    }
}
