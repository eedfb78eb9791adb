/*
 * Runs the online profile and friends code against a local HTTP server whose status and body each
 * test sets through answer, so each response branch of ZumoStepApiClient and the repositories can
 * be reached. The server starts before each test and stops after it, and the zumostep.api.url
 * property points the client at its port. One test uses StepApiServer instead, for a full
 * register-and-sync round trip.
 */
package com.meldavel.zumostep

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.meldavel.zumostep.data.FriendAddResult
import com.meldavel.zumostep.data.FriendsRepository
import com.meldavel.zumostep.data.FriendsStore
import com.meldavel.zumostep.data.OnlineProfileRepository
import com.meldavel.zumostep.data.OnlineProfileStore
import com.meldavel.zumostep.data.UsernameUpdateResult
import com.meldavel.zumostep.network.ApiResult
import com.meldavel.zumostep.network.PublicUserResponse
import com.meldavel.zumostep.network.ZumoStepApiClient
import com.meldavel.zumostep.stubs.FakeHealthConnect
import com.meldavel.zumostep.stubs.StepApiServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The online profile sync, and the API client's and repositories' rules against a server answering as told. */
@RunWith(AndroidJUnit4::class)
class StepApiTest {
    private lateinit var app: Application
    /**
     * Marked volatile because the server's handler thread reads status and body, which the test
     * thread writes.
     */
    @Volatile private var status = 200
    @Volatile private var body = ""
    /**
     * Port 0 lets the system pick a free port, and every path gets the same scripted reply.
     */
    private val api = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
            exchange.close()
        }
    }

    @Before fun setUp() {
        app = freshApp()
        api.start()
        // Set after start, because the bound port is known only then.
        System.setProperty("zumostep.api.url", "http://127.0.0.1:${api.address.port}/")
    }

    @After fun tearDown() {
        api.stop(0)
        System.clearProperty("zumostep.api.url")
    }

    private fun answer(code: Int, json: String) {
        status = code
        body = json
    }

    @Test fun homeRefreshRegistersAndSyncsSteps() = runBlocking {
        val server = StepApiServer.start()
        try {
            FakeHealthConnect.grant(app, FakeHealthConnect.READ_STEPS)
            FakeHealthConnect.addSteps(Instant.now().minusSeconds(1), Instant.now(), 1234)
            val repo = OnlineProfileRepository(app)
            // After step reading is granted, 1,234 steps are added and a refresh runs. The refresh
            // registers a profile and syncs, so a lookup of the new username reports 1,234 steps
            // for both today and the week.
            refreshAfterPermissionGranted(app, repo, mutableStateOf(WeekData()), mutableStateOf(RollingStepData()))
            val user = ZumoStepApiClient().searchUserByUsername(repo.identityFlow.first().username)
            assertEquals(1234L to 1234L, (user as ApiResult.Success).data.let { it.todaySteps to it.weekSteps })
        } finally {
            server.stop()
        }
    }

    @Test fun apiClientBranches() = runBlocking {
        val client = ZumoStepApiClient()
        // When a body has both fields, the error code wins over the message. When it has only a
        // message, that message is used.
        answer(409, """{"error":"username_taken","message":"other"}""")
        assertEquals(ApiResult.Error(409, "username_taken"), client.updateUsername("t", "bob"))
        answer(500, """{"message":"boom"}""")
        assertEquals(ApiResult.Error(500, "boom"), client.register())
        // A body that is not JSON falls back to a generic text.
        answer(502, "<html><body>Bad gateway</body></html>")
        assertEquals(ApiResult.Error(502, "Request failed"), client.getProfile("t"))
        // A 200 reply that lacks fields the call needs becomes an error with status 200, for both
        // register and the username search.
        answer(200, """{"username":"bob","api_token":"t"}""")
        assertEquals(ApiResult.Error(200, "Invalid response payload"), client.register())
        assertEquals(ApiResult.Error(200, "User not found"), client.searchUserByUsername("bob"))
        val user = """{"user_id":"u1","username":"bob","today_steps":5,"week_steps":9,"week_average":4.9}"""
        val bob = ApiResult.Success(listOf(PublicUserResponse("u1", "bob", 5, 9, 4)))
        // A bare array and a users object are both read. The entry 7 and an entry with an empty
        // user_id are dropped, and week_average 4.9 becomes 4.
        answer(200, "[$user, 7]")
        assertEquals(bob, client.fetchUsersByIds(listOf("u1")))
        answer(200, """{"users":[$user, {"user_id":""}]}""")
        assertEquals(bob, client.fetchUsersByIds(listOf("u1")))
        // With the server stopped, the failed connection reports status -1.
        api.stop(0)
        assertEquals(-1, (client.syncSteps("t", "1", emptyList()) as ApiResult.Error).statusCode)
    }

    @Test fun updateUsernameValidatesAndMapsStatuses() = runBlocking {
        val repo = OnlineProfileRepository(app)
        answer(200, """{"user_id":"u1","username":"walker1","api_token":"t"}""")
        // These names are refused, and the identity stays unregistered although the server would
        // answer with one.
        for (name in listOf(" ab ", "a".repeat(25), "two words")) {
            assertEquals(UsernameUpdateResult.Error(R.string.username_error_invalid), repo.updateUsername(name))
        }
        assertFalse(repo.identityFlow.first().isRegistered)
        OnlineProfileStore(app).saveIdentity("u1", "walker1", "t")
        // With an identity saved, each status maps to its own error. An error code in the body
        // overrides the status, as 403 with username_blocked shows.
        val cases = listOf(
            409 to "{}" to R.string.username_error_taken,
            422 to "{}" to R.string.username_error_blocked,
            400 to "{}" to R.string.username_error_invalid,
            500 to "{}" to R.string.username_error_connection,
            403 to """{"error":"username_blocked"}""" to R.string.username_error_blocked,
        )
        for ((reply, expected) in cases) {
            answer(reply.first, reply.second)
            assertEquals(UsernameUpdateResult.Error(expected), repo.updateUsername("bob_1"))
        }
    }

    @Test fun addFriendErrors() = runBlocking {
        val repo = FriendsRepository(app)
        // A blank name gives error id 0, a 404 means not found, and a 500 gives a connection
        // error.
        assertEquals(FriendAddResult.Error(0), repo.addFriendByUsername("  "))
        answer(404, """{"error":"user_not_found"}""")
        assertEquals(FriendAddResult.Error(R.string.friend_error_not_found), repo.addFriendByUsername("anna"))
        answer(500, """{"error":"db"}""")
        assertEquals(FriendAddResult.Error(R.string.friend_error_connection), repo.addFriendByUsername("anna"))
        // Once an identity is saved, adding one's own user id is refused. Adding the same friend
        // again in different letter case counts as already added.
        OnlineProfileStore(app).saveIdentity("me", "me", "t")
        answer(200, """{"user_id":"me","username":"me"}""")
        assertEquals(FriendAddResult.Error(R.string.friend_error_self), repo.addFriendByUsername("me"))
        answer(200, """{"user_id":"u1","username":"anna"}""")
        assertEquals(FriendAddResult.Success, repo.addFriendByUsername("anna"))
        assertEquals(FriendAddResult.Error(R.string.friend_error_already_added), repo.addFriendByUsername("Anna"))
    }

    @Test fun refreshKeepsFriendsTheServerLeftOut() = runBlocking {
        val repo = FriendsRepository(app)
        // The server answers for only one of two saved friends. The missing one is kept as stored,
        // and the other is updated in place with the order kept.
        FriendsStore(app).saveFriends(listOf(FriendUiModel("u1", "anna", 1, 1, 1), FriendUiModel("u2", "bert", 2, 2, 2)))
        answer(200, """{"users":[{"user_id":"u2","username":"bert","today_steps":7,"week_steps":8,"week_average":3}]}""")
        assertTrue(repo.refreshFriends())
        assertEquals(listOf(FriendUiModel("u1", "anna", 1, 1, 1), FriendUiModel("u2", "bert", 7, 8, 3)), repo.friendsFlow.first())
    }
}
