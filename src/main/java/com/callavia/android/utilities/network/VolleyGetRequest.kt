package com.callavia.android.utilities.network

import android.net.Uri
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/**
 * A Volley GET of [uri] whose body goes to [listener]. Volley reports an error once, and it
 * resumes [continuation] with that error, so the suspended caller never waits forever.
 */
class VolleyGetRequest<T>(
    uri: Uri,
    continuation: Continuation<T>,
    listener: Response.Listener<String>
) : StringRequest(Request.Method.GET, uri.toString(), listener, Response.ErrorListener { error ->
    continuation.resumeWithException(error)
})
