/*
 * Tests SdJwtBuilder on the credential.json resource: record field naming, selecting disclosures
 * by path, presentations with and without a key-binding JWT, W3C detection, closing, and the
 * example's main. Each builder test opens a fresh builder from the same parsed record through
 * builder(), which closes it afterwards, so selections never carry over between tests. The test
 * signer returns its input reversed, so a test checks a signature by reversing the signed text.
 */
import java.io.*
import java.security.MessageDigest
import java.util.Base64
import kotlin.test.*
import kotlinx.serialization.json.*
import uniffi.kapun_credential_core_rust.*
import uniffi.kapun_dcql_sdjwt_rust.*
import uniffi.kapun_util_rust.Value

class SdJwtBuilderTest {
    private val json = javaClass.getResource("/credential.json")!!.readText()
    private val record = Json.decodeFromString<SdJwtRust>(json)
    private val signer = object : SignatureCreator {
        override fun alg() = "ES256"
        override fun sign(bytes: ByteArray) = bytes.reversedArray()
    }

    /**
     * Base64url SHA-256 without padding, the form that the presentation uses for sd_hash and for
     * transaction data hashes.
     */
    private fun hash(text: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))
    private fun decode(part: String) = String(Base64.getUrlDecoder().decode(part))
    /**
     * Int parts become indexes and other parts their text, so path("nationalities", 1) gives
     * [String("nationalities"), Index(1)].
     */
    private fun path(vararg parts: Any) = parts.map { if (it is Int) PointerPart.Index(it.toULong()) else PointerPart.String("$it") }
    private fun selected(builder: SdJwtBuilder) = builder.getDisclosureTree().values.filter { it.selected }.map { it.path }
    private fun builder(test: (SdJwtBuilder) -> Unit) = SdJwtBuilder.fromSdjwt(record).use(test)

    @Test
    fun recordReadsSnakeAndCamelCase() {
        // Rewrites each top-level snake_case key, for example original_jwt to originalJwt, and
        // expects the same record, while writing still uses snake_case.
        val camel = Json.parseToJsonElement(json).jsonObject.mapKeys { (key) -> key.replace(Regex("_(.)")) { it.groupValues[1].uppercase() } }
        assertEquals(record, Json.decodeFromString<SdJwtRust>(JsonObject(camel).toString()))
        val written = Json.encodeToString(record.copy(keybindingJwt = "kb"))
        assertContains(written, "\"keybinding_jwt\":\"kb\"")
        assertEquals(record.copy(keybindingJwt = "kb"), Json.decodeFromString<SdJwtRust>(written))
        assertEquals(Value.Integer(1990), (record.claims as Value.Object).v1["birthdate"])
    }

    @Test
    fun opensBuilderOnStoredTree() = builder { assertEquals(record.disclosureTree, it.getDisclosureTree()) }

    @Test
    fun choosesDisclosuresByPath() = builder {
        it.addDisclosure(path("address", "street"))
        // Adding address.street also selects its parent address, and the list order follows the
        // tree.
        assertEquals(listOf(path("address"), path("address", "street")), selected(it))
        it.removeDisclosure(path("address", "street"))
        assertEquals(listOf(path("address")), selected(it))
        it.addDisclosure(path("address", "street"))
        it.addDisclosure(path("nationalities", 1))
        it.removeDisclosure(path("address"))
        assertEquals(listOf(path("nationalities", 1)), selected(it))
        // A path without a disclosure must fail with a message that names the path.
        assertContains(assertFailsWith<BuilderException> { it.addDisclosure(path("birthdate")) }.message!!, "birthdate")
    }

    @Test
    fun choosesAllOrNone() = builder {
        it.addAll()
        // With everything selected and no signer, the result is the stored SD-JWT; with nothing
        // selected, it is the issuer JWT and a single ~.
        assertEquals(record.originalSdjwt, it.build(null))
        it.removeAll()
        assertEquals(record.originalJwt + "~", it.build(null))
    }

    @Test
    fun buildsWithoutKeyBinding() = builder {
        it.addDisclosure(path("nationalities", 1))
        // Expects the disclosure for nationalities[1] to be the last entry of disclosuresMap.
        assertEquals("${record.originalJwt}~${record.disclosuresMap.values.last().encoded}~", it.build(null))
    }

    @Test
    fun buildsWithKeyBinding() = builder {
        it.withAudience("aud")
        // The audience is already set, so the failure must name the missing nonce.
        assertContains(assertFailsWith<BuilderException> { it.build(signer) }.message!!, "nonce")
        it.withNonce("n-1")
        it.withTransactionData(listOf("tx"), SpecVersion.DRAFT)
        val presentation = it.build(signer)
        val (header, payload, signature) = presentation.substringAfterLast("~").split(".")
        assertEquals("""{"alg":"ES256","typ":"kb+jwt"}""", decode(header))
        // sd_hash covers everything before the key-binding JWT, including the trailing ~.
        val sdHash = hash(presentation.substringBeforeLast("~") + "~")
        val expected = """{"aud":"aud","nonce":"n-1","sd_hash":"$sdHash","transaction_data_hashes":["${hash("tx")}"],"transaction_data_hashes_alg":"sha-256"}"""
        // iat is dropped before comparing because it holds the current time.
        assertEquals(Json.parseToJsonElement(expected), JsonObject(Json.parseToJsonElement(decode(payload)).jsonObject - "iat"))
        assertEquals("$header.$payload".reversed(), decode(signature))
        it.withTransactionData(listOf("tx"), SpecVersion.FINAL)
        assertFalse("hashes_alg" in decode(it.build(signer).substringAfterLast("~").split(".")[1]))
        val failing = object : SignatureCreator {
            override fun alg() = "ES256"
            override fun sign(bytes: ByteArray): ByteArray = throw SigningException("key locked")
        }
        // A SigningException from the signer must reach the caller as a BuilderException with the
        // same message.
        assertEquals("key locked", assertFailsWith<BuilderException> { it.build(failing) }.message)
    }

    @Test
    fun tellsW3cCredential() {
        builder { assertFalse(it.isW3c()) }
        val claims = (record.claims as Value.Object).v1 + ("@context" to Value.Array(listOf()))
        SdJwtBuilder.fromSdjwt(record.copy(claims = Value.Object(claims))).use { assertTrue(it.isW3c()) }
    }

    @Test
    fun closedBuilderRefusesCalls() {
        val closed = SdJwtBuilder.fromSdjwt(record)
        closed.close()
        assertFailsWith<IllegalStateException> { closed.addAll() }
    }

    @Test
    fun exampleBuildsPresentation() {
        val stdout = System.out
        val out = ByteArrayOutputStream().also { System.setOut(PrintStream(it)) }
        main(arrayOf("src/test/resources/credential.json", "aud", "n-1", """["address","street"]"""))
        System.setOut(stdout)
        val lines = out.toString().lines()
        // The first three printed tree entries end with their selected flag, and after adding
        // address.street the first two must be true.
        assertEquals(listOf("true", "true", "false"), lines.take(3).map { it.substringAfterLast(" ") })
        assertTrue(lines[3].startsWith(record.originalJwt + "~"))
        // The parts are the issuer JWT, two disclosures without dots, and then the key-binding
        // JWT, which gives 3, 1, 1 and 3 dot-separated parts.
        assertEquals(listOf(3, 1, 1, 3), lines[3].split("~").map { it.split(".").size })
    }
}
