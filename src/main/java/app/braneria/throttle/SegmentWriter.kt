/*
 * Finishes handling a segment after its response source is done. It closes that source. If the
 * stream item has a mirrored source and is not pass-through, it copies the mirrored data to local
 * storage, unless the cache manager reports the item cached at backup level. On every path except
 * a non-Exception throwable, it ends by clearing the item's mirrored source, pass-through source
 * and isPassThrough flag.
 */
package app.braneria.throttle

import com.briridor.common.data.events.errorcategories.BraneRiaErrorCategory.DefaultError
import com.briridor.common.data.events.errorcategories.BraneRiaErrorCategory.BraneRiaErrorCode
import com.briridor.common.utility.Logger
import config.FileStore
import okhttp3.internal.closeQuietly
import okio.BufferedSource
import okio.buffer

class SegmentWriter(private val source: BufferedSource, private val owner: StreamWriter) {
    suspend fun write() {
        //Handled by the pass through source if its set
        source.closeQuietly()
        if(owner.streamItem.passThroughSource != null) Logger.Forest.v("Pass Through Source closed for URL: ${owner.streamItem.sourceUrl}.")

        val mirrorSource = owner.streamItem.mirroredSource
        // With no mirror there is nothing to copy or close, so the item is reset and the method
        // returns.
        if (mirrorSource == null) {
            owner.streamItem.mirroredSource = null
            owner.streamItem.passThroughSource = null
            owner.streamItem.isPassThrough = false
            return
        }

        // Finding both sources set only logs an error; the mirror is still handled below.
        if(owner.streamItem.passThroughSource != null) {
            Logger.Forest.e("Logic error! Pass through and mirrored source were both set for ${owner.streamItem}")
        }

        //If the caller wants this in a local file, then we copy the source to disk as a background task.
        //We do not want it to block the response so we continue on.
        //File is not ready to be used until the Segment is marked as prepared, which makes sure the copy exists locally.
        if (!owner.streamItem.isPassThrough) {
            if (owner.manager.cacheManager.isCachedAtBackupLevel(owner.streamItem)) {
                Logger.Forest.v("Skipping write of segment ${owner.streamItem}. A segment with a higher bitrate is already on disk.")
            } else {
                try {
                    val sourceForDisk = mirrorSource.source().buffer()
                    // download returns the byte count written. The segment is marked prepared only
                    // when that count is positive and the local file exists, so an empty copy or a
                    // missing file leaves it unprepared without raising an error.
                    val size = owner.streamItem.download(sourceForDisk, owner.streamItem.contentLength)
                    if (size > 0 && owner.streamItem.existsLocally()) {
                        owner.streamItem.markPrepared()
                        owner.manager.internalConfig.postProcessDiskWrite(owner.streamItem, size, false)
                    }
                } catch (x: Exception) {
                    // Frame 0 of a new Throwable is the method creating it, so the error category
                    // records this file and line.
                    val src = Throwable().stackTrace[0]
                    val cause = "Failed to download segment from: ${owner.streamItem} - ${x.message}"
                    val code= BraneRiaErrorCode.SEGMENT_CREATION_FAILURE
                    val category = DefaultError(src.fileName,src.lineNumber,code, cause)
                    Logger.Forest.e("MirroredSource failure writing segment from: ${owner.streamItem.sourceUrl} (${owner.streamItem.sourceUrl.hashCode()}) to file  ${owner.streamItem.localPath} ${x.message}")
                    val eventRepo = owner.manager.eventRepository
                    // Without an event repository, the failure is only logged.
                    if (eventRepo != null) {
                        eventRepo.createDownloadErrorEvent(null, null,category)
                    } else {
                        Logger.Forest.e("Unable to create download error event: Source ${src.fileName} (${src.lineNumber}) $code $cause")
                    }
                    // A partial file at the local path is deleted; the log line appears only when
                    // deletion reports success.
                    owner.streamItem.localPath?.let {
                        path -> if (FileStore.deleteFile(path)) {
                            Logger.Forest.v("Removed partial download for file: $path")
                        }
                    }
                }
            }
        }
        // Reached after skipped, successful and failed copies alike, so the mirror's upstream is
        // closed in each of those cases.
        mirrorSource.upstreamSource().close()
        Logger.Forest.v("MirroredSource closed for URL: ${owner.streamItem.sourceUrl}.")
        owner.streamItem.mirroredSource = null
        owner.streamItem.passThroughSource = null
        owner.streamItem.isPassThrough = false
    }
}
