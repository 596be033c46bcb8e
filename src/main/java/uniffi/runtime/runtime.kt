/* The FFI runtime that the generated bindings call. */
package uniffi.runtime

import java.lang.ref.Cleaner
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

class RustBuffer(val data: ByteArray)

class UniffiRustCallStatus {
    /**
     * Set by the callee: 0 means success, and a nonzero code means an error whose message is in
     * errorBuf.
     */
    var code: Byte = 0
    var errorBuf: RustBuffer = RustBuffer(ByteArray(0))
}

object UniffiRustCallStatusHelper

/**
 * Gives the block a fresh status but does not check it, so the caller must pass it to
 * uniffiCheckCallStatus.
 */
fun <U> UniffiRustCallStatusHelper.withReference(block: (UniffiRustCallStatus) -> U): U =
    block(UniffiRustCallStatus())

class InternalException(message: String) : kotlin.Exception(message)

interface UniffiRustCallStatusErrorHandler<E : kotlin.Exception> {
    fun lift(errorBuf: RustBuffer): E
}

object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(errorBuf: RustBuffer) = InternalException(FfiConverterString.lift(errorBuf))
}

/**
 * Code 1 gives the handler's exception and code 2 an InternalException with the buffer's text; any
 * other code, such as 3, gives an InternalException naming the code.
 */
fun <E : kotlin.Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    when (status.code.toInt()) {
        0 -> return
        1 -> throw errorHandler.lift(status.errorBuf)
        2 -> throw InternalException(FfiConverterString.lift(status.errorBuf))
        else -> throw InternalException("Unknown rust call status: ${status.code}")
    }
}

interface FfiConverter<KotlinType, FfiType> {
    fun lift(value: FfiType): KotlinType
    fun lower(value: KotlinType): FfiType
}

object FfiConverterBoolean : FfiConverter<Boolean, Byte> {
    /**
     * Any nonzero byte reads as true, so 2 lifts to true.
     */
    override fun lift(value: Byte) = value.toInt() != 0
    override fun lower(value: Boolean): Byte = if (value) 1 else 0
}

object FfiConverterString : FfiConverter<String, RustBuffer> {
    /**
     * Malformed UTF-8 is replaced with U+FFFD rather than throwing.
     */
    override fun lift(value: RustBuffer) = value.data.decodeToString()
    override fun lower(value: String) = RustBuffer(value.encodeToByteArray())
}

/** Compound values cross the boundary as the JSON of their serializer. */
open class FfiConverterJson<T>(private val serializer: KSerializer<T>) : FfiConverter<T, RustBuffer> {
    /**
     * Uses the default Json settings, so a JSON key that the serializer does not know makes lift
     * throw.
     */
    override fun lift(value: RustBuffer) = Json.decodeFromString(serializer, FfiConverterString.lift(value))
    override fun lower(value: T) = FfiConverterString.lower(Json.encodeToString(serializer, value))
}

interface UniffiCleaner {
    fun interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): Cleanable

    companion object {
        fun create(): UniffiCleaner = object : UniffiCleaner {
            private val cleaner = Cleaner.create()
            // Backed by java.lang.ref.Cleaner: the task runs at most once, either on clean() or
            // after value becomes unreachable, and it must not hold value, or value is never
            // collected.
            override fun register(value: Any, cleanUpTask: Runnable) = Cleanable(cleaner.register(value, cleanUpTask)::clean)
        }
    }
}
