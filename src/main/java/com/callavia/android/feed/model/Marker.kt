/*
 * A recent video marker: id, title, and a time held as Long.
 */
package com.callavia.android.feed.model

data class Marker(val id: String, val title: String, val time: Long)
