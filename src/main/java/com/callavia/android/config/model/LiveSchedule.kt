/*
 * A titled live-video slot whose start and end are kept as strings.
 */
package com.callavia.android.config.model

data class LiveSchedule(val title: String, val start: String, val end: String)
