/* Stands in for the native kapun_dcql_sdjwt_rust library, which is not available here. */
package uniffi.kapun_dcql_sdjwt_rust

import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.*
import uniffi.kapun_credential_core_rust.*
import uniffi.kapun_util_rust.Value
import uniffi.runtime.*

class NativeStandIn : UniffiLib {
    private class State(val record: SdJwtRust) {
        val tree = LinkedHashMap(record.disclosureTree)
        var audience: String? = null
        var nonce: String? = null
        var transactionData: List<String>? = null
        var specVersion = SpecVersion.FINAL
    }

    private val states = ConcurrentHashMap<Long, State>()
    private val lastHandle = AtomicLong()
    private lateinit var vtable: UniffiVTableCallbackInterfaceSignatureCreator

    private fun <T> call(status: UniffiRustCallStatus, failed: T, block: () -> T): T = try {
        block()
    } catch (e: BuilderException) {
        status.code = 1
        status.errorBuf = FfiConverterString.lower(e.message.orEmpty())
        failed
    }

    private fun state(handle: Long) = states.getValue(handle)

    private fun select(handle: Long, p: RustBuffer, status: UniffiRustCallStatus, selected: Boolean, matches: (List<PointerPart>, List<PointerPart>) -> Boolean) = call(status, Unit) {
        val path = FfiConverterSequenceTypePointerPart.lift(p)
        val tree = state(handle).tree
        val hits = tree.filterValues { matches(it.path, path) }
        if (hits.isEmpty()) throw BuilderException("no disclosure at path ${FfiConverterString.lift(p)}")
        hits.forEach { (digest, node) -> tree[digest] = node.copy(selected = selected) }
    }

    private fun selectAll(handle: Long, selected: Boolean) = state(handle).tree.replaceAll { _, node -> node.copy(selected = selected) }

    override fun uniffi_kapun_dcql_sdjwt_rust_fn_clone_sdjwtbuilder(handle: Long, status: UniffiRustCallStatus) = handle

    // Freeing drops the state at once, even if the handle was cloned before. UniFFI scaffolding
    // counts references instead, so there the object lives until every clone is freed as well.
    override fun uniffi_kapun_dcql_sdjwt_rust_fn_free_sdjwtbuilder(handle: Long, status: UniffiRustCallStatus) {
        states.remove(handle)
    }

    override fun uniffi_kapun_dcql_sdjwt_rust_fn_constructor_sdjwtbuilder_from_sdjwt(sdjwt: RustBuffer, status: UniffiRustCallStatus) =
        lastHandle.incrementAndGet().also { states[it] = State(FfiConverterTypeSdJwtRust.lift(sdjwt)) }

    override fun uniffi_kapun_dcql_sdjwt_rust_fn_method_sdjwtbuilder_add_all(handle: Long, status: UniffiRustCallStatus) = selectAll(handle, true)

    // Revealing a claim reveals the disclosures above it.
    override fun uniffi_kapun_dcql_sdjwt_rust_fn_method_sdjwtbuilder_add_disclosure(handle: Long, p: RustBuffer, status: UniffiRustCallStatus) =
        select(handle, p, status, true) { node, path -> path.take(node.size) == node }

    override fun uniffi_kapun_dcql_sdjwt_rust_fn_method_sdjwtbuilder_build(handle: Long, signer: RustBuffer, status: UniffiRustCallStatus) = call(status, RustBuffer(ByteArray(0))) {
        val signerHandle = FfiConverterString.lift(signer).toLongOrNull()
        val state = state(handle)
        val sdJwt = state.record.originalJwt + "~" + state.tree.filterValues { it.selected }.keys
            .joinToString("") { state.record.disclosuresMap.getValue(it).encoded + "~" }
        try {
            FfiConverterString.lower(sdJwt + (signerHandle?.let { keyBinding(state, sdJwt, it) } ?: ""))
        } finally {
            signerHandle?.let(vtable::free)
        }
    }

    private fun keyBinding(state: State, sdJwt: String, signer: Long): String {
        val payload = buildJsonObject {
            put("iat", System.currentTimeMillis() / 1000)
            put("aud", state.audience ?: throw BuilderException("audience is not set"))
            put("nonce", state.nonce ?: throw BuilderException("nonce is not set"))
            put("sd_hash", sha256(sdJwt))
            state.transactionData?.let { data ->
                put("transaction_data_hashes", JsonArray(data.map { JsonPrimitive(sha256(it)) }))
                if (state.specVersion == SpecVersion.DRAFT) put("transaction_data_hashes_alg", "sha-256")
            }
        }
        val status = UniffiRustCallStatus()
        val header = buildJsonObject {
            put("alg", FfiConverterString.lift(vtable.alg(signer, status)))
            put("typ", "kb+jwt")
        }
        val input = listOf(header, payload).joinToString(".") { base64Url(it.toString().encodeToByteArray()) }
        val signature = vtable.sign(signer, FfiConverterByteArray.lower(input.encodeToByteArray()), status)
        if (status.code != 0.toByte()) throw BuilderException(FfiConverterString.lift(status.errorBuf))
        return input + "." + base64Url(FfiConverterByteArray.lift(signature))
    }

    private fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun sha256(text: String) = base64Url(MessageDigest.getInstance("SHA-256").digest(text.encodeToByteArray()))

    override fun uniffi_kapun_dcql_sdjwt_rust_fn_method_sdjwtbuilder_get_disclosure_tree(handle: Long, status: UniffiRustCallStatus) =
        FfiConverterMapTypeDisclosureIndexTypeDisclosureNode.lower(state(handle).tree)

    override fun uniffi_kapun_dcql_sdjwt_rust_fn_method_sdjwtbuilder_is_w3c(handle: Long, status: UniffiRustCallStatus) =
        FfiConverterBoolean.lower((state(handle).record.claims as? Value.Object)?.v1?.containsKey("@context") == true)

    override fun uniffi_kapun_dcql_sdjwt_rust_fn_method_sdjwtbuilder_remove_all(handle: Long, status: UniffiRustCallStatus) = selectAll(handle, false)

    // Hiding a claim hides what lies under it.
    override fun uniffi_kapun_dcql_sdjwt_rust_fn_method_sdjwtbuilder_remove_disclosure(handle: Long, p: RustBuffer, status: UniffiRustCallStatus) =
        select(handle, p, status, false) { node, path -> node.take(path.size) == path }

    override fun uniffi_kapun_dcql_sdjwt_rust_fn_method_sdjwtbuilder_with_audience(handle: Long, aud: RustBuffer, status: UniffiRustCallStatus) =
        state(handle).run { audience = FfiConverterString.lift(aud) }

    override fun uniffi_kapun_dcql_sdjwt_rust_fn_method_sdjwtbuilder_with_nonce(handle: Long, nonce: RustBuffer, status: UniffiRustCallStatus) =
        state(handle).run { this.nonce = FfiConverterString.lift(nonce) }

    override fun uniffi_kapun_dcql_sdjwt_rust_fn_method_sdjwtbuilder_with_transaction_data(handle: Long, transactionData: RustBuffer, specVersion: RustBuffer, status: UniffiRustCallStatus) = state(handle).run {
        this.transactionData = FfiConverterSequenceString.lift(transactionData)
        this.specVersion = FfiConverterTypeSpecVersion.lift(specVersion)
    }

    override fun uniffi_kapun_dcql_sdjwt_rust_fn_init_callback_vtable_signaturecreator(vtable: UniffiVTableCallbackInterfaceSignatureCreator) {
        this.vtable = vtable
    }
}
