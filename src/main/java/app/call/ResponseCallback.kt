package app.call

import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Resumes the awaiting coroutine with the call's response, or with its failure unless the
 * coroutine was already cancelled.
 */
class ResponseCallback(private val continuation: CancellableContinuation<Response>) : Callback {

    override fun onResponse(call: Call, response: Response) {
        continuation.resume(response)
    }

    override fun onFailure(call: Call, e: IOException) {
        if (!continuation.isCancelled) {
            continuation.resumeWithException(e)
        }
    }
}
