/*
 * Holds resumption state for ChunkReader.download. Each resume stores the result, sets the top bit
 * of label, and calls download again with null, 0L and itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package braneria.manifest

import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.sync.Mutex
import okio.Source

internal class DownloadContinuation(val owner : ChunkReader, completion : ContinuationImpl) : ContinuationImpl(completion) {
    var result : Any? = null
    var label : Int = 0
    /**
     * Nothing in this class writes loader, source, lock or offset, so they stay null or 0 until
     * other code sets them.
     */
    var loader : ChunkReader? = null
    var source : Source? = null
    var lock : Mutex? = null
    var offset : Long = 0

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE

        return ChunkReader.download(owner, null, 0L, this)

    }


}
