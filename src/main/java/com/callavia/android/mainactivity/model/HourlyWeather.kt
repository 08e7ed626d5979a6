/*
 * One hour's forecast: time string, temperature, and conditions text.
 */
package com.callavia.android.mainactivity.model

data class HourlyWeather(val time: String, val temperature: Int, val conditions: String)
