/* The rest of the kapun_dcql_sdjwt_rust bindings. */
package uniffi.kapun_dcql_sdjwt_rust

import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.*
import uniffi.kapun_credential_core_rust.*
import uniffi.kapun_util_rust.*
import uniffi.runtime.*

interface UniffiLib {
    // Each builder function takes the builder's Long handle and a status that the callee fills in;
    // strings and compound values travel as RustBuffer JSON.
    fun uniffi_kapun_dcql_sdjwt_rust_fn_clone_sdjwtbuilder(handle: Long, status: UniffiRustCallStatus): Long
    fun uniffi_kapun_dcql_sdjwt_rust_fn_free_sdjwtbuilder(handle: Long, status: UniffiRustCallStatus)
    fun uniffi_kapun_dcql_sdjwt_rust_fn_constructor_sdjwtbuilder_from_sdjwt(sdjwt: RustBuffer, status: UniffiRustCallStatus): Long
    fun uniffi_kapun_dcql_sdjwt_rust_fn_method_sdjwtbuilder_add_all(handle: Long, status: UniffiRustCallStatus)
    fun uniffi_kapun_dcql_sdjwt_rust_fn_method_sdjwtbuilder_add_disclosure(handle: Long, p: RustBuffer, status: UniffiRustCallStatus)
    // signer is the text from FfiConverterOptionalTypeSignatureCreator: a callback handle in
    // decimal, or "null" for none.
    fun uniffi_kapun_dcql_sdjwt_rust_fn_method_sdjwtbuilder_build(handle: Long, signer: RustBuffer, status: UniffiRustCallStatus): RustBuffer
    fun uniffi_kapun_dcql_sdjwt_rust_fn_method_sdjwtbuilder_get_disclosure_tree(handle: Long, status: UniffiRustCallStatus): RustBuffer
    fun uniffi_kapun_dcql_sdjwt_rust_fn_method_sdjwtbuilder_is_w3c(handle: Long, status: UniffiRustCallStatus): Byte
    fun uniffi_kapun_dcql_sdjwt_rust_fn_method_sdjwtbuilder_remove_all(handle: Long, status: UniffiRustCallStatus)
    fun uniffi_kapun_dcql_sdjwt_rust_fn_method_sdjwtbuilder_remove_disclosure(handle: Long, p: RustBuffer, status: UniffiRustCallStatus)
    fun uniffi_kapun_dcql_sdjwt_rust_fn_method_sdjwtbuilder_with_audience(handle: Long, aud: RustBuffer, status: UniffiRustCallStatus)
    fun uniffi_kapun_dcql_sdjwt_rust_fn_method_sdjwtbuilder_with_nonce(handle: Long, nonce: RustBuffer, status: UniffiRustCallStatus)
    fun uniffi_kapun_dcql_sdjwt_rust_fn_method_sdjwtbuilder_with_transaction_data(handle: Long, transactionData: RustBuffer, specVersion: RustBuffer, status: UniffiRustCallStatus)
    // Hands the library the object it calls for alg, sign and free on a signer handle.
    fun uniffi_kapun_dcql_sdjwt_rust_fn_init_callback_vtable_signaturecreator(vtable: UniffiVTableCallbackInterfaceSignatureCreator)

    companion object {
        // Loaded once on first use from the first ServiceLoader provider, and first() throws if
        // there is none; the signer vtable is registered before INSTANCE is returned.
        val INSTANCE: UniffiLib by lazy {
            ServiceLoader.load(UniffiLib::class.java).first().also {
                it.uniffi_kapun_dcql_sdjwt_rust_fn_init_callback_vtable_signaturecreator(UniffiCallbackInterfaceSignatureCreator)
            }
        }
        val CLEANER = UniffiCleaner.create()
    }
}

interface Disposable : AutoCloseable {
    fun destroy()
}

interface SdJwtBuilderInterface {
    fun addAll()
    fun addDisclosure(p: List<PointerPart>)
    fun build(signer: SignatureCreator?): String
    fun getDisclosureTree(): Map<DisclosureIndex, DisclosureNode>
    fun isW3c(): Boolean
    fun removeAll()
    fun removeDisclosure(p: List<PointerPart>)
    fun withAudience(aud: String)
    fun withNonce(nonce: String)
    fun withTransactionData(transactionData: List<String>, specVersion: SpecVersion)
}

/**
 * Marker passed, together with a raw handle, to the SdJwtBuilder constructor in
 * FfiConverterTypeSdJwtBuilder.lift.
 */
object UniffiWithHandle

object NoHandle

class BuilderException(message: String) : kotlin.Exception(message)

/**
 * Used for status code 1 on builder calls: the UTF-8 text of the error buffer becomes the
 * BuilderException message.
 */
object BuilderExceptionErrorHandler : UniffiRustCallStatusErrorHandler<BuilderException> {
    override fun lift(errorBuf: RustBuffer) = BuilderException(FfiConverterString.lift(errorBuf))
}

/**
 * The only exception that the sign callback turns into an error status; any other one thrown by a
 * signer propagates out of the callback.
 */
class SigningException(message: String) : kotlin.Exception(message)

/** The digest of a disclosure, as listed in the SD-JWT's `_sd` arrays and `...` entries. */
typealias DisclosureIndex = String

/** A claim name (null for an array element), its value, and its base64url form. */
@Serializable
data class Disclosure(
    val key: String? = null,
    @Serializable(with = ValuePolySerializer::class) val value: Value,
    val encoded: String,
)

/** The full path of a disclosed claim, and whether the builder reveals it. */
@Serializable
data class DisclosureNode(val path: List<PointerPart>, val selected: Boolean = false)

object FfiConverterTypeSdJwtRust : FfiConverterJson<SdJwtRust>(SdJwtRust.serializer())

object FfiConverterSequenceString : FfiConverterJson<List<String>>(ListSerializer(String.serializer()))

object FfiConverterSequenceTypePointerPart : FfiConverterJson<List<PointerPart>>(ListSerializer(PointerPart.serializer()))

object FfiConverterMapTypeDisclosureIndexTypeDisclosureNode :
    FfiConverterJson<Map<DisclosureIndex, DisclosureNode>>(MapSerializer(String.serializer(), DisclosureNode.serializer()))

/**
 * ByteArraySerializer writes a JSON array of signed byte values, so the bytes 0x01 0xFF become
 * [1,-1].
 */
object FfiConverterByteArray : FfiConverterJson<ByteArray>(ByteArraySerializer())

object FfiConverterTypeSdJwtBuilder {
    fun lift(value: Long) = SdJwtBuilder(UniffiWithHandle, value)
}

/**
 * Lowering stores a signer under the next counter value, starting at 1; the same signer lowered
 * twice gets two handles, and each needs its own free.
 */
object FfiConverterTypeSignatureCreator : FfiConverter<SignatureCreator, Long> {
    private val handles = ConcurrentHashMap<Long, SignatureCreator>()
    private val lastHandle = AtomicLong()

    /**
     * getValue throws NoSuchElementException for a handle that was never issued or was already
     * removed.
     */
    override fun lift(value: Long) = handles.getValue(value)
    override fun lower(value: SignatureCreator) = lastHandle.incrementAndGet().also { handles[it] = value }
    fun remove(handle: Long) = handles.remove(handle)
}

object FfiConverterOptionalTypeSignatureCreator {
    /**
     * A null signer lowers to the text "null", and a signer lowers to its new handle as decimal
     * text, such as "3".
     */
    fun lower(value: SignatureCreator?) = FfiConverterString.lower(value?.let(FfiConverterTypeSignatureCreator::lower).toString())
}

interface UniffiVTableCallbackInterfaceSignatureCreator {
    fun alg(handle: Long, status: UniffiRustCallStatus): RustBuffer
    fun sign(handle: Long, bytes: RustBuffer, status: UniffiRustCallStatus): RustBuffer
    fun free(handle: Long)
}

/**
 * Called by the library with a signer handle; both alg and sign resolve the handle through
 * FfiConverterTypeSignatureCreator.
 */
object UniffiCallbackInterfaceSignatureCreator : UniffiVTableCallbackInterfaceSignatureCreator {
    override fun alg(handle: Long, status: UniffiRustCallStatus) =
        FfiConverterString.lower(FfiConverterTypeSignatureCreator.lift(handle).alg())

    override fun sign(handle: Long, bytes: RustBuffer, status: UniffiRustCallStatus): RustBuffer = try {
        FfiConverterByteArray.lower(FfiConverterTypeSignatureCreator.lift(handle).sign(FfiConverterByteArray.lift(bytes)))
    } catch (e: SigningException) {
        // Code 1, with the message in errorBuf, marks an expected error for the caller to report.
        status.code = 1
        status.errorBuf = FfiConverterString.lower(e.message.orEmpty())
        // An empty buffer is not valid JSON for FfiConverterByteArray, so a caller must check the
        // status before lifting the result.
        RustBuffer(ByteArray(0))
    }

    /**
     * After free, lift on this handle throws, and the registry no longer keeps the signer
     * reachable.
     */
    override fun free(handle: Long) {
        FfiConverterTypeSignatureCreator.remove(handle)
    }
}
