/* Builds a presentation: RECORD.json AUDIENCE NONCE PATH..., each PATH such as ["address","street"]. */
import java.io.File
import java.security.KeyPairGenerator
import java.security.Signature
import kotlinx.serialization.json.Json
import uniffi.kapun_credential_core_rust.PointerPart
import uniffi.kapun_dcql_sdjwt_rust.*

fun main(args: Array<String>) {
    // Arguments are the record file, the audience, the nonce, and then one JSON path for each
    // remaining argument.
    val record = Json.decodeFromString<SdJwtRust>(File(args[0]).readText())
    // A fresh Ed25519 key is made for each run, and sign uses its private half.
    val key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    val signer = object : SignatureCreator {
        override fun alg() = "EdDSA"
        override fun sign(bytes: ByteArray): ByteArray =
            Signature.getInstance("Ed25519").run { initSign(key.private); update(bytes); sign() }
    }
    // use closes the builder after the block, also on an exception, and every call below needs it
    // open.
    SdJwtBuilder.fromSdjwt(record).use { builder ->
        args.drop(3).forEach { builder.addDisclosure(Json.decodeFromString<List<PointerPart>>(it)) }
        builder.withAudience(args[1])
        builder.withNonce(args[2])
        builder.getDisclosureTree().forEach { (digest, node) ->
            println("$digest ${Json.encodeToString(node.path)} ${node.selected}")
        }
        // This is printed after the tree, so the last output line is the presentation.
        println(builder.build(signer))
    }
}
