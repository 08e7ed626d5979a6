/*
 * Suspending push-token calls: register a token, replace an old token with a new one, list its
 * topics, and subscribe or unsubscribe it by topic id, with Boolean results.
 */
package com.callavia.android.mainactivity.repository

import com.callavia.android.config.model.NotificationTopic

interface NotificationRepository {
    suspend fun registerFirebaseToken(token: String): Boolean
    suspend fun updateFirebaseToken(oldToken: String, newToken: String): Boolean
    suspend fun getSubscribedTopics(token: String): List<NotificationTopic>
    suspend fun subscribe(token: String, topicId: String): Boolean
    suspend fun unsubscribe(token: String, topicId: String): Boolean
}
