/*
 * Checks how protobuf messages move through the kit's Retrofit and Gson setup, using ProtoItem and
 * ProtoColor against a MockWebServer. A tag with proto set is expected to get a Wire converter and
 * to send an Accept header of application/x-protobuf. A tag with protoGson set reads and writes
 * messages as JSON through BaseGsonParser's Gson. The last two tests use ZWireTypeAdapterFactory
 * directly: they pin down how enums are parsed and the error text for a bad one, and how adding an
 * adapter with plus registers its type URL for AnyMessage.
 */
package com.zomato.commons.network

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.squareup.wire.AnyMessage
import com.squareup.wire.ProtoAdapter
import com.zomato.commons.TestKit
import com.zomato.commons.TestPreferences
import com.zomato.commons.network.retrofit.RetrofitHelper
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.converter.wire.WireConverterFactory
import retrofit2.http.GET

@RunWith(RobolectricTestRunner::class)
class ProtoTest {

    interface ItemService {
        @GET("item")
        fun item(): Call<ProtoItem>
    }

    private val server = MockWebServer()
    private val item = ProtoItem("paneer", ProtoColor.BLUE, 2, listOf("veg", "hot"))

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() = server.close()

    /**
     * Each test gets a fresh tag. Its preferences point at this server and are changed by
     * configure before the tag is initialised.
     */
    private fun tag(configure: TestPreferences.() -> Unit) =
        TestKit.initTag(TestPreferences(server.url("/").toString()).apply(configure))

    @Test
    fun protoTagReadsAMessageFromProtobufBytes() {
        val tag = tag { proto = true }
        // The body is the item's protobuf encoding, served with the protobuf content type.
        val bytes = Buffer().write(ProtoItem.ADAPTER.encode(item))
        server.enqueue(MockResponse.Builder().addHeader("Content-Type", "application/x-protobuf").body(bytes).build())

        val read = RetrofitHelper.createRetrofitService(ItemService::class.java, tag).item().execute().body()

        assertEquals(item, read)
        assertEquals("application/x-protobuf", server.takeRequest().headers["Accept"])
        // The converter is looked up on the Retrofit stored for the tag in
        // stringNonPinningRetrofitHashMap. The !! fails the test if no Retrofit is stored there.
        assertTrue(RetrofitHelper.stringNonPinningRetrofitHashMap[tag]!!.converterFactories().any { it is WireConverterFactory })
    }

    @Test
    fun protoGsonReadsAndWritesAMessage() {
        val tag = tag { protoGson = true }
        server.enqueue(
            MockResponse.Builder()
                .body("""{"name":null,"extra":{"a":[1]},"color":"BLUE","item_count":2,"tags":["veg","hot"]}""").build(),
        )

        val read = RetrofitHelper.createRetrofitService(ItemService::class.java, tag).item().execute().body()

        assertEquals(ProtoItem("", ProtoColor.BLUE, 2, listOf("veg", "hot")), read)
        val gson = BaseGsonParser.getGson(tag)
        val json = gson.toJson(item)
        // Inside a message, color is written by its name. The bare enum below is written as its
        // number instead.
        assertEquals("""{"name":"paneer","color":"BLUE","itemCount":2,"tags":["veg","hot"]}""", json)
        assertEquals(item, gson.fromJson(json, ProtoItem::class.java))
    }

    @Test
    fun protoGsonReadsEnumsByNameOrNumberAndWritesTheNumber() {
        val gson = BaseGsonParser.getGson(tag { protoGson = true })

        // A color is accepted as its name, as its number inside a string, or as a bare number.
        for (json in listOf("\"BLUE\"", "\"1\"", "1")) assertEquals(ProtoColor.BLUE, gson.fromJson(json, ProtoColor::class.java))
        assertEquals(ProtoColor.new_, gson.fromJson("\"new\"", ProtoColor::class.java))
        assertEquals("2", gson.toJson(ProtoColor.new_))

        // This Gson has only the factory registered, so the enum error is seen apart from the
        // tag's setup.
        val plain = GsonBuilder().registerTypeAdapterFactory(ZWireTypeAdapterFactory()).create()
        val colors = object : TypeToken<List<ProtoColor>>() {}.type
        val error = assertThrows(JsonSyntaxException::class.java) { plain.fromJson<List<ProtoColor>>("[\"RED\",\"PINK\"]", colors) }
        // The unknown name is rejected with its JSON path. Here $[1] is the second element of the
        // array.
        assertEquals("Unexpected PINK at path $[1]", error.cause!!.message)
    }

    @Test
    fun anyMessageGoesThroughTheTypeUrlsAddedWithPlus() {
        // Adding ProtoItem's adapter with plus lets its type URL be resolved when an AnyMessage is
        // read back.
        val gson = GsonBuilder().registerTypeAdapterFactory(ZWireTypeAdapterFactory() + ProtoItem.ADAPTER).create()

        val json = gson.toJson(AnyMessage.pack(item), AnyMessage::class.java)

        assertTrue(json, json.contains(""""@type":"type.googleapis.com/test.Item""""))
        assertEquals(item, gson.fromJson(json, AnyMessage::class.java).unpack(ProtoItem.ADAPTER))
        assertThrows(IllegalArgumentException::class.java) { ZWireTypeAdapterFactory() + ProtoAdapter.STRING }
    }
}
