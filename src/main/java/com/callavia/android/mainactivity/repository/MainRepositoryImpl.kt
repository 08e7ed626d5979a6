/*
 * Fetches app configuration, section feeds, video markers and live schedules over HTTP, turning
 * Volley callbacks into suspending calls. Each method builds a URI and wraps it, with the
 * continuation and a success listener, in a VolleyGetRequest. It then enqueues that request on the
 * injected RequestQueue, which every method shares. The coroutine stays suspended until the
 * listener resumes it, and the methods keep no state between calls, so they may run in any order.
 * Responses come back as raw strings, except markers and schedules, which Gson turns into typed
 * lists.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.callavia.android.config.model.LiveSchedule
import com.callavia.android.feed.model.Marker
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class MainRepositoryImpl @Inject constructor(private val requestQueue: RequestQueue): MainRepository {

    /**
     * The profile and marker endpoints are built on this root. The config methods use their own
     * host prefix, and the feed and schedule methods take a complete URL.
     */
    private val baseUrl = "https://newspaper.example/tncms/webservice/v1"

    override suspend fun getProfile(versionSelected: Int): String = suspendCoroutine { continuation ->
        val responseListener = object : Response.Listener<String> {
            override fun onResponse(response: String) {
                // The body is passed back unchanged. A second resume of the same continuation
                // throws IllegalStateException, so only one path may ever resume it.
                continuation.resume(response)
            }
        }
        val uri = Uri.parse("$baseUrl/app/profile").buildUpon()
        uri.appendQueryParameter("id", "YOUR_APP_PROFILE_ID")
        // A version of 0 leaves the parameter off. For example, 3 yields ...&version=3, while 0
        // asks for the profile with no version at all. Negative values are still appended.
        if (versionSelected != 0) {
            uri.appendQueryParameter("version", versionSelected.toString())
        }
        val stringRequest = VolleyGetRequest(
            uri.build(), continuation, responseListener
        )
        requestQueue.add(stringRequest)
    }

    override suspend fun getMainConfig(suffix: String): String = suspendCoroutine { continuation ->
        val responseListener = object : Response.Listener<String> {
            override fun onResponse(response: String) {
                continuation.resume(response)
            }
        }
        var url = "https://newspaper.example/"
        if (suffix.contains("http")) {
            // suffix is already a full URL
            url = ""
        }
        val uri = Uri.parse("$url$suffix" + "/index.json").buildUpon()
        val stringRequest = VolleyGetRequest(
        uri.build(),
        continuation,
        responseListener
        )
        requestQueue.add(stringRequest)
    }

    override suspend fun getSectionsConfig(suffix: String): String = suspendCoroutine { continuation ->
        val responseListener = object : Response.Listener<String> {
            override fun onResponse(response: String) {
                continuation.resume(response)
            }
        }
        var url = "https://newspaper.example/"
        if (suffix.contains("http")) {
            // suffix is already a full URL
            url = ""
        }
        // This follows the same prefix rule as getMainConfig, except that the path ends in
        // /sections/index.json instead.
        val uri = Uri.parse("$url$suffix" + "/sections/index.json").buildUpon()
        val stringRequest = VolleyGetRequest(
            uri.build(),
            continuation,
            responseListener
        )
        requestQueue.add(stringRequest)
    }

    override suspend fun getRecentMarkers(authToken: String): List<Marker> =
        suspendCoroutine { continuation ->
            val responseListener = object : Response.Listener<String> {
                override fun onResponse(response: String) {
                    // The TypeToken keeps Marker as the element type at runtime, so Gson builds
                    // Marker objects rather than untyped maps. A body that is not valid JSON makes
                    // fromJson throw before resume is reached.
                    val type = object : TypeToken<List<Marker>>() {}.type
                    continuation.resume(Gson().fromJson<List<Marker>>(response, type))
                }
            }
            val uri =
                Uri.parse("$baseUrl/video/get_recent_markers").buildUpon()
            // appendQueryParameter encodes the token, so reserved characters in it do not break
            // the query string.
            uri.appendQueryParameter("authtoken", authToken)
            val stringRequest = VolleyGetRequest(
                uri.build(),
                continuation,
                responseListener
            )
            requestQueue.add(stringRequest)
        }

    override suspend fun getLiveVideoSchedule(url: String): List<LiveSchedule> =
        suspendCoroutine { continuation ->
            val responseListener = object : Response.Listener<String> {
                override fun onResponse(response: String) {
                    val type = object : TypeToken<List<LiveSchedule>>() {}.type
                    continuation.resume(Gson().fromJson<List<LiveSchedule>>(response, type))
                }
            }
            // The URL is used exactly as given, with no base prefix and no added parameters.
            val uri = Uri.parse(url).buildUpon()
            val stringRequest = VolleyGetRequest(
                uri.build(),
                continuation,
                responseListener
            )
            requestQueue.add(stringRequest)
        }

    override suspend fun getSectionFeed(url: String): String =
        suspendCoroutine { continuation ->
            val responseListener = object : Response.Listener<String> {
                override fun onResponse(response: String) {
                    continuation.resume(response)
                }
            }
            // As in getLiveVideoSchedule, the caller supplies the full URL, but here the body is
            // returned unparsed.
            val uri = Uri.parse(url).buildUpon()
            val stringRequest = VolleyGetRequest(
                uri.build(),
                continuation,
                responseListener
            )
            requestQueue.add(stringRequest)
        }
}
