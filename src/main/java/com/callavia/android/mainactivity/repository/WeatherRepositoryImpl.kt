/*
 * Loads hourly and daily forecast lists for a zip code from a single forecast endpoint, where the
 * type and period parameters select which series comes back. Each method suspends while its
 * VolleyGetRequest runs on the shared RequestQueue. It then resumes with the body parsed by Gson
 * into a list of the matching model.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class WeatherRepositoryImpl @Inject constructor(private val requestQueue: RequestQueue) :
    WeatherRepository {

    /**
     * This is the same service root as the main repository. Both methods append /weather/forecast
     * to it.
     */
    private val baseUrl = "https://newspaper.example/tncms/webservice/v1"

    override suspend fun getHourlyWeather(zipcode: String): List<HourlyWeather> =
        suspendCoroutine { continuation ->
            val responseListener = object : Response.Listener<String> {
                override fun onResponse(response: String) {
                    val type = object : TypeToken<List<HourlyWeather>>() {}.type
                    // The TypeToken keeps HourlyWeather as the element type, so Gson builds model
                    // objects. Invalid JSON throws inside the listener, and the listener then
                    // never resumes the coroutine.
                    continuation.resume(Gson().fromJson<List<HourlyWeather>>(response, type))
                }
            }
            val uri = Uri.parse("$baseUrl/weather/forecast").buildUpon()
            // Only type, period and zipcode are sent here. Unlike the daily call, no vendor
            // parameter is added.
            uri.appendQueryParameter("type", "hourly")
            uri.appendQueryParameter("period", "48")
            uri.appendQueryParameter("zipcode", zipcode)
            val stringRequest =
                VolleyGetRequest(
                    uri.build(),
                    continuation,
                    responseListener
                )
            requestQueue.add(stringRequest)
        }

    override suspend fun getDailyWeather(zipcode: String): List<DailyWeather> =
        suspendCoroutine { continuation ->
            val responseListener = object : Response.Listener<String> {
                override fun onResponse(response: String) {
                    val type = object : TypeToken<List<DailyWeather>>() {}.type
                    continuation.resume(Gson().fromJson<List<DailyWeather>>(response, type))
                }
            }
            val uri = Uri.parse("$baseUrl/weather/forecast").buildUpon()
            // Parameters appear in the order they are appended. For example, a zipcode of 12345
            // gives ...forecast?vendor=noaa&type=daily&period=7&zipcode=12345.
            uri.appendQueryParameter("vendor", "noaa")
            uri.appendQueryParameter("type", "daily")
            uri.appendQueryParameter("period", "7")
            uri.appendQueryParameter("zipcode", zipcode)
            val stringRequest =
                VolleyGetRequest(
                    uri.build(),
                    continuation,
                    responseListener
                )
            requestQueue.add(stringRequest)
        }
}
