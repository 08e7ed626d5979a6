/*
 * Runs the three repository implementations over a real Volley queue against a local
 * NewspaperService and checks both the parsed results and the VolleyError subtype each failure
 * arrives as. JUnit 4 builds a new instance per test method, so each test gets its own server,
 * queue and in-memory push subscriptions, and @After stops that server when the test ends.
 */
package com.callavia.android.mainactivity.repository

import com.android.volley.AuthFailureError
import com.android.volley.ClientError
import com.android.volley.NoConnectionError
import com.android.volley.VolleyError
import com.callavia.android.config.model.LiveSchedule
import com.callavia.android.config.model.NotificationTopic
import com.callavia.android.feed.model.Marker
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.NewspaperService

@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {

    /**
     * The service's constructor already starts its HTTP server on a free loopback port, so
     * requests can be sent right away.
     */
    private val service = NewspaperService()
    private val queue = service.requestQueue(RuntimeEnvironment.getApplication())
    private val main = MainRepositoryImpl(queue)
    private val notifications = NotificationRepositoryImpl(queue)
    private val weather = WeatherRepositoryImpl(queue)

    @After
    fun stop() = service.stop()

    /**
     * runBlocking rethrows the error the suspended call resumed with, so assertThrows sees it
     * directly and passes for E or any subclass. reified lets E::class be read at run time, and
     * crossinline is needed because call runs inside the lambda given to assertThrows.
     */
    private inline fun <reified E : VolleyError> fails(crossinline call: suspend () -> Any) {
        assertThrows(E::class.java) { runBlocking { call() } }
    }

    /**
     * Each test body ends with an assertion that returns Unit, because runBlocking's result
     * becomes the method's return type and JUnit 4 only runs void test methods. The expected
     * values come from the service's JSON files.
     */
    @Test
    fun profileIsTheNewestVersion() = runBlocking {
        assertEquals(2, JSONObject(main.getProfile(0)).getInt("version"))
    }

    @Test
    fun profileAtAVersion() = runBlocking {
        assertEquals("light", JSONObject(main.getProfile(1)).getString("theme"))
    }

    @Test
    fun mainConfigBySuffixOrFullUrl() = runBlocking {
        assertEquals("Daily News", JSONObject(main.getMainConfig("news")).getString("site"))
        assertEquals(main.getMainConfig("news"), main.getMainConfig("https://newspaper.example/news"))
    }

    @Test
    fun sectionsConfig() = runBlocking {
        val sections = JSONObject(main.getSectionsConfig("news")).getJSONArray("sections")
        assertEquals("Sports", sections.getJSONObject(1).getString("title"))
    }

    @Test
    fun recentMarkersOfTheToken() = runBlocking {
        // An unknown token makes the service answer 401, which Volley reports as AuthFailureError.
        assertEquals(listOf(Marker("m3", "Football final", 42)), main.getRecentMarkers("token-bob"))
        fails<AuthFailureError> { main.getRecentMarkers("token-eve") }
    }

    @Test
    fun liveVideoSchedule() = runBlocking {
        val schedule = main.getLiveVideoSchedule("https://newspaper.example/live/schedule.json")
        assertEquals(LiveSchedule("Evening report", "2026-12-17T18:00", "2026-12-17T18:45"), schedule[1])
    }

    @Test
    fun sectionFeed() = runBlocking {
        val feed = JSONObject(main.getSectionFeed("https://newspaper.example/feeds/local.json"))
        assertEquals("New bridge opens", feed.getJSONArray("articles").getJSONObject(0).getString("title"))
    }

    @Test
    fun registerNeedsAToken() = runBlocking {
        assertTrue(notifications.registerFirebaseToken("push-1"))
        assertFalse(notifications.registerFirebaseToken(""))
    }

    @Test
    fun subscribeThenUnsubscribeChangesTheTopics() = runBlocking {
        notifications.registerFirebaseToken("push-1")
        assertTrue(notifications.subscribe("push-1", "sports"))
        assertTrue(notifications.subscribe("push-1", "breaking"))
        // Topics come back in the order of the service's topic list, not in subscription order, so
        // breaking comes before sports even though sports was subscribed first.
        assertEquals(
            listOf(NotificationTopic("breaking", "Breaking news"), NotificationTopic("sports", "Sports")),
            notifications.getSubscribedTopics("push-1")
        )
        assertTrue(notifications.unsubscribe("push-1", "breaking"))
        assertFalse(notifications.unsubscribe("push-1", "breaking"))
        assertEquals(listOf("sports"), notifications.getSubscribedTopics("push-1").map { it.id })
    }

    @Test
    fun subscribeNeedsARegisteredTokenAndAKnownTopic() = runBlocking {
        notifications.registerFirebaseToken("push-1")
        // gardening is not a known topic and push-2 was never registered, so neither call adds
        // anything.
        assertFalse(notifications.subscribe("push-1", "gardening"))
        assertFalse(notifications.subscribe("push-2", "sports"))
        assertEquals(emptyList<NotificationTopic>(), notifications.getSubscribedTopics("push-1"))
    }

    @Test
    fun refreshCarriesTheSubscriptionsOver() = runBlocking {
        notifications.registerFirebaseToken("push-1")
        notifications.subscribe("push-1", "weather")
        // The refresh moves push-1's topics to push-2 and drops push-1, so a second refresh or a
        // subscribe with push-1 fails.
        assertTrue(notifications.updateFirebaseToken("push-1", "push-2"))
        assertEquals(listOf(NotificationTopic("weather", "Weather alerts")), notifications.getSubscribedTopics("push-2"))
        assertFalse(notifications.updateFirebaseToken("push-1", "push-3"))
        assertFalse(notifications.subscribe("push-1", "sports"))
    }

    @Test
    fun hourlyWeather() = runBlocking {
        assertEquals(HourlyWeather("2026-12-16T10:00", 57, "Fog"), weather.getHourlyWeather("94105").single())
    }

    @Test
    fun dailyWeather() = runBlocking {
        assertEquals(DailyWeather("2026-12-17", 44, 33, "Sunny"), weather.getDailyWeather("10001")[1])
    }

    @Test
    fun weatherOfAnUnknownOrEmptyZipcodeFails() {
        // Both zipcodes get a 404 from the service, which Volley reports as ClientError. These
        // calls sit inside fails, which runs its own runBlocking.
        fails<ClientError> { weather.getHourlyWeather("00000") }
        fails<ClientError> { weather.getDailyWeather("") }
    }

    @Test
    fun refusedConnectionFailsTheCaller() {
        // With the server stopped, the connection is refused, and Volley reports
        // NoConnectionError.
        service.stop()
        fails<NoConnectionError> { main.getSectionFeed("https://newspaper.example/feeds/local.json") }
    }
}
