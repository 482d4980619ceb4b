package com.zomato.commons.network.retrofit

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.zomato.commons.TestKit
import com.zomato.commons.TestPreferences
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.http.GET

@RunWith(RobolectricTestRunner::class)
class RetrofitHelperTest {

    class Item {
        @Expose @SerializedName("name") var name: String? = null
        @SerializedName("secret") var secret: String? = null
    }

    interface ItemService {
        @GET("item")
        fun item(): Call<Item>
    }

    private val server = MockWebServer()

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() = server.close()

    @Test
    fun serviceCallReturnsTheParsedBody() {
        val tag = TestKit.initTag(TestPreferences(server.url("/").toString()))
        server.enqueue(MockResponse.Builder().body("""{"name":"paneer","secret":"x"}""").build())

        val item = RetrofitHelper.createRetrofitService(ItemService::class.java, tag).item().execute().body()!!

        assertEquals("paneer", item.name)
        assertNull(item.secret)
        assertEquals("/item", server.takeRequest().url.encodedPath)
    }
}
