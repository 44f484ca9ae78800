/*
 * Turns an OkHttp Call into a suspending call: it registers cancellation handling, then enqueues
 * the call and resumes with its Response.
 */
package app.call

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Response

abstract class CallAwaiter {
    companion object {
        suspend fun Call.awaitCall() = suspendCancellableCoroutine<Response> { continuation ->
            continuation.invokeOnCancellation { CallCancelHandler(this).invoke(it) }
            enqueue(ResponseCallback(continuation))
        }
    }
}
