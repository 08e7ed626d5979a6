/*
 * Manages a device's push-notification registration and topic subscriptions against one
 * notification endpoint, where the action query parameter selects the operation. Every method
 * appends action, its token values and profile to the same baseUrl. It then wraps the URI with the
 * continuation and a listener in a VolleyGetRequest and suspends until that listener resumes.
 * Register, refresh, subscribe and unsubscribe report the response's success flag, while the
 * topics call returns a list parsed by Gson. The class holds no state beyond the shared
 * RequestQueue.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.callavia.android.config.model.NotificationTopic
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject

class NotificationRepositoryImpl @Inject constructor(private val requestQueue: RequestQueue): NotificationRepository {

    private val baseUrl = "https://newspaper.example/tncms/webservice/v1/app/notification"

    override suspend fun registerFirebaseToken(token: String): Boolean = suspendCoroutine { continuation ->
        val responseListener = object : Response.Listener<String> {
            override fun onResponse(response: String) {
                // optBoolean yields false when success is missing or cannot be read as a boolean,
                // so false covers both a refusal and an unexpected body. A body that is not a JSON
                // object makes JSONObject throw before resume is called.
                continuation.resume(JSONObject(response).optBoolean("success"))
            }
        }
        val uri = Uri.parse(baseUrl).buildUpon()
        uri.appendQueryParameter("action", "register")
        uri.appendQueryParameter("token", token)
        uri.appendQueryParameter("profile", "YOUR_APP_PROFILE_ID")
        val stringRequest =
            VolleyGetRequest(
                uri.build(),
                continuation,
                responseListener
            )
        requestQueue.add(stringRequest)
    }

    /**
     * Both tokens travel in one request under the token_refresh action. The result follows the
     * same success-flag rule as registerFirebaseToken.
     */
    override suspend fun updateFirebaseToken(oldToken: String, newToken: String): Boolean = suspendCoroutine { continuation ->
        val responseListener = object : Response.Listener<String> {
            override fun onResponse(response: String) {
                continuation.resume(JSONObject(response).optBoolean("success"))
            }
        }
        val uri = Uri.parse(baseUrl).buildUpon()
        uri.appendQueryParameter("action", "token_refresh")
        uri.appendQueryParameter("old_token", oldToken)
        uri.appendQueryParameter("new_token", newToken)
        uri.appendQueryParameter("profile", "YOUR_APP_PROFILE_ID")
        val stringRequest =
            VolleyGetRequest(
                uri.build(),
                continuation,
                responseListener
            )
        requestQueue.add(stringRequest)
    }

    override suspend fun getSubscribedTopics(token: String): List<NotificationTopic> = suspendCoroutine { continuation ->
        val responseListener = object : Response.Listener<String> {
            override fun onResponse(response: String) {
                // The type token keeps NotificationTopic as the list's element type at runtime, so
                // Gson does not hand back plain maps.
                val type = object : TypeToken<List<NotificationTopic>>() {}.type
                continuation.resume(Gson().fromJson<List<NotificationTopic>>(response, type))
            }
        }
        val uri = Uri.parse(baseUrl).buildUpon()
        uri.appendQueryParameter("action", "topics")
        uri.appendQueryParameter("token", token)
        // The current time in milliseconds is added, so two calls to this method almost never
        // produce the same URL.
        uri.appendQueryParameter("timestamp", System.currentTimeMillis().toString())
        uri.appendQueryParameter("profile", "YOUR_APP_PROFILE_ID")
        val stringRequest =
            VolleyGetRequest(
                uri.build(),
                continuation,
                responseListener
            )
        requestQueue.add(stringRequest)
    }

    /**
     * Token and topic id together identify the subscription. unsubscribe sends exactly these
     * parameters, with only the action value changed.
     */
    override suspend fun subscribe(token: String, topicId: String): Boolean = suspendCoroutine { continuation ->
        val responseListener = object : Response.Listener<String> {
            override fun onResponse(response: String) {
                continuation.resume(JSONObject(response).optBoolean("success"))
            }
        }
        val uri = Uri.parse(baseUrl).buildUpon()
        uri.appendQueryParameter("action", "subscribe")
        uri.appendQueryParameter("token", token)
        uri.appendQueryParameter("topic", topicId)
        uri.appendQueryParameter("profile", "YOUR_APP_PROFILE_ID")
        val stringRequest =
            VolleyGetRequest(
                uri.build(),
                continuation,
                responseListener
            )
        requestQueue.add(stringRequest)
    }

    override suspend fun unsubscribe(token: String, topicId: String): Boolean = suspendCoroutine { continuation ->
        val responseListener = object : Response.Listener<String> {
            override fun onResponse(response: String) {
                continuation.resume(JSONObject(response).optBoolean("success"))
            }
        }
        val uri = Uri.parse(baseUrl).buildUpon()
        uri.appendQueryParameter("action", "unsubscribe")
        uri.appendQueryParameter("token", token)
        uri.appendQueryParameter("topic", topicId)
        uri.appendQueryParameter("profile", "YOUR_APP_PROFILE_ID")
        val stringRequest =
            VolleyGetRequest(
                uri.build(),
                continuation,
                responseListener
            )
        requestQueue.add(stringRequest)
    }
}
