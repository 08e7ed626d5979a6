/*
 * Calls every repository method once, in order, against a local NewspaperService and prints each
 * result. The push-token calls depend on that order: push-1 is registered before it subscribes,
 * and after the refresh only push-2 holds the sports subscription, so the unsubscribe has to use
 * push-2.
 */
package com.callavia.android.mainactivity.repository

import com.android.volley.VolleyError
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.NewspaperService

/**
 * Plays the app's part: calls every job once against the stand-in and prints what came back.
 * Run it with `mvn test -Dtest=Example`; its name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() = runBlocking {
        val service = NewspaperService()
        // The queue redirects the web service's host to the local server, so the feed and schedule
        // URLs below reach it.
        val queue = service.requestQueue(RuntimeEnvironment.getApplication())
        val main = MainRepositoryImpl(queue)
        val notifications = NotificationRepositoryImpl(queue)
        val weather = WeatherRepositoryImpl(queue)
        val feed = "https://newspaper.example/feeds/local.json"
        println("profile: ${main.getProfile(0)}")
        println("main config: ${main.getMainConfig("news")}")
        println("sections config: ${main.getSectionsConfig("news")}")
        println("section feed: ${main.getSectionFeed(feed)}")
        println("live schedule: ${main.getLiveVideoSchedule("https://newspaper.example/live/schedule.json")}")
        println("recent markers: ${main.getRecentMarkers("token-ann")}")
        println("register push-1: ${notifications.registerFirebaseToken("push-1")}")
        println("subscribe to sports: ${notifications.subscribe("push-1", "sports")}")
        println("subscribed topics: ${notifications.getSubscribedTopics("push-1")}")
        println("refresh push-1 to push-2: ${notifications.updateFirebaseToken("push-1", "push-2")}")
        println("unsubscribe from sports: ${notifications.unsubscribe("push-2", "sports")}")
        println("hourly weather: ${weather.getHourlyWeather("10001")}")
        println("daily weather: ${weather.getDailyWeather("10001")}")
        // The unknown zipcode fails with a VolleyError. Catching it lets the run reach
        // service.stop() instead of ending with the server still running.
        try {
            weather.getDailyWeather("99999")
        } catch (error: VolleyError) {
            println("daily weather for an unknown zipcode: $error")
        }
        service.stop()
    }
}
