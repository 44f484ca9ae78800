/*
 * Holds resumption state for ManifestLoader.awaitStatus. On each resume it stores the delivered
 * result and calls awaitStatus again, passing null, 0L and itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package braneria.manifest

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class AwaitStatusContinuation(val owner : ManifestLoader, completion : ContinuationImpl) : ContinuationImpl(completion) {

    var result : Any? = null
    var label : Int = 0

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // OR with Int.MIN_VALUE sets only the top bit and keeps the lower label bits.
        this.label = this.label or Int.MIN_VALUE

        return ManifestLoader.awaitStatus(owner, null, 0L, this)
    }
}
