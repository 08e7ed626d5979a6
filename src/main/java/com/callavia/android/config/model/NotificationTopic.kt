/*
 * A notification topic: the id used when subscribing, plus its title.
 */
package com.callavia.android.config.model

data class NotificationTopic(val id: String, val title: String)
