import kotlin.test.*
import kotlinx.serialization.json.*
import uniffi.kapun_dcql_sdjwt_rust.*
import uniffi.kapun_util_rust.Value

class SdJwtBuilderTest {
    private val json = javaClass.getResource("/credential.json")!!.readText()
    private val record = Json.decodeFromString<SdJwtRust>(json)

    @Test
    fun recordReadsSnakeAndCamelCase() {
        val camel = JsonObject(Json.parseToJsonElement(json).jsonObject.mapKeys { (key) ->
            key.replace(Regex("_(.)")) { it.groupValues[1].uppercase() }
        })
        assertEquals(record, Json.decodeFromString<SdJwtRust>(camel.toString()))
        assertNull(record.keybindingJwt)
        val withKb = record.copy(keybindingJwt = "kb")
        val written = Json.encodeToString(withKb)
        assertContains(written, "\"keybinding_jwt\":\"kb\"")
        assertEquals(withKb, Json.decodeFromString<SdJwtRust>(written))
        val address = (record.claims as Value.Object).v1["address"] as Value.Object
        assertEquals(Value.String("Berlin"), address.v1["locality"])
        assertEquals(Value.Integer(1990), (record.claims as Value.Object).v1["birthdate"])
    }
}
