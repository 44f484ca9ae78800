/*
 * Reads an HLS media playlist line by line, copies most lines unchanged and rewrites the URIs of
 * map, key and segment lines into local names tagged with the stream's uuid and a running index.
 * Each map, key or segment it registers becomes a Segment on the stream item. readPlaylist
 * dispatches each tag to a helper, and the helpers share the output list, the segmentIndex counter
 * and a SHA-256 digest. Once any key segment exists, the digest's hex value becomes the stream's
 * contentType. The collected lines are then written to the stream's local path unless the item is
 * an HlsManifest.
 */
package app.hls.playlist

import com.briridor.common.internal.hlsparser.M3u8ParserUtils
import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.utility.Logger
import config.FileStore
import config.Sha256Hasher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import braneria.manifest.HlsManifest
import braneria.manifest.Segment
import braneria.manifest.StreamItem
import braneria.manifest.VideoStream
import okio.BufferedSource
import okio.utf8Size

class HlsPlaylistRewriter(
    private val data: BufferedSource,
    private val streamItem: StreamItem
) {
    /**
     * Every helper appends here, so output order follows input order; lines returns this same list
     * rather than a copy.
     */
    private val output = ArrayList<String>()
    /**
     * Starts at 1 and only parseSegmentEntry advances it, so a map or key line takes the index of
     * the segment that follows it.
     */
    private var segmentIndex: Int = 1
    /**
     * Fed with every key line, and with a segment's URI line when a key carrying an IV appeared
     * among that segment's tags.
     */
    private val digest = Sha256Hasher()
    val lines: ArrayList<String> = output

    suspend fun readPlaylist(): ParserResult {
        return try {
            // Cancellation only ends the read loop: hashing and writing still run and the result
            // still reports success.
            while (currentCoroutineContext().isActive) {
                val line = data.readUtf8Line() ?: break
                val trimmed = line.trim()
                when {
                    // The end tag is kept and anything after it is never read.
                    trimmed.startsWith("#EXT-X-ENDLIST") -> {
                        output.add(trimmed)
                        break
                    }
                    trimmed.startsWith("#EXT-X-MAP") -> rewriteMapLine(trimmed)
                    trimmed.startsWith("#EXT-X-TARGETDURATION") -> parseTargetDuration(trimmed)
                    trimmed.startsWith("#EXT-X-KEY") -> parseKeyLine(trimmed)
                    trimmed.startsWith("#EXT-X-DISCONTINUITY") -> output.add(trimmed)
                    trimmed.startsWith("#EXTINF") -> parseSegmentEntry(trimmed)
                    else -> {
                        Logger.d("Unused line: $trimmed")
                        output.add(trimmed)
                    }
                }
            }

            // keySegments is filled only by keys carrying an IV, so playlists without such keys
            // leave contentType untouched.
            if (streamItem.keySegments.isNotEmpty()) {
                streamItem.contentType = computeHash()
                val bitrate = if (streamItem is VideoStream) streamItem.bitrate else 0L
                Logger.v(
                    "Calculated encryption hash ${streamItem.contentType} for stream at bitrate $bitrate."
                )
            }

            if (streamItem !is HlsManifest) {
                writePlaylistFile()
            }
            ParserResult(true, "")
        } catch (exception: Exception) {
            // Missing URIs and truncated entries reach here as failures; a null message becomes
            // the text "null".
            ParserResult(false, exception.message.toString())
        }
    }

    /**
     * For example, with index 3 a map URI "init.mp4" becomes "init.mp4?sa=1&misid=<uuid>&idx=3",
     * and the absolute URL is stored in subItems under 3.
     */
    fun rewriteMapLine(line: String) {
        val extXmap = M3u8ParserUtils.parseExtXMapLine(line)
        val uri = extXmap["uri"] ?: run {
            Logger.w("X-MAP missing URI")
            throw IllegalArgumentException("X-MAP missing URI")
        }
        // The "http" prefix check also matches https, so only relative paths are resolved against
        // baseUrl.
        val absoluteUri = if (uri.startsWith("http")) uri
        else ParserUtils.uriFromBaseAndPath(streamItem.baseUrl, uri)

        val entry = Segment(segmentIndex, absoluteUri, alternative = true)
        streamItem.subItems[segmentIndex] = entry
        val fileName = ParserUtils.lastPathComponent(absoluteUri)
        val joiner = if (fileName.contains("?")) "&" else "?"
        val updated = "$fileName${joiner}sa=1&misid=${streamItem.uuid}&idx=$segmentIndex"
        extXmap["uri"] = updated
        output.add(M3u8ParserUtils.buildExtXMapLine(extXmap))
    }

    fun parseTargetDuration(line: String) {
        val durationString = line.substringAfter(":")
        if (streamItem is VideoStream) {
            try {
                // A value that is not an integer, such as "6.5", leaves targetDuration unchanged;
                // the line is still copied.
                streamItem.targetDuration = durationString.toInt()
            } catch (e: NumberFormatException) {
                Logger.d("Failed to parse duration: ${e.message}")
            }
        }
        output.add(line)
    }

    /**
     * Consumes the tag lines after an EXTINF up to the first line not starting with "#", which is
     * taken as the segment URI.
     */
    private suspend fun parseSegmentEntry(extInfLine: String) {
        output.add(extInfLine)
        var collectDigest = false
        var selectedLine: String? = data.readUtf8Line()
            ?: throw IllegalStateException("Failed to parse playlist entry")
        var byteRangeSize = -1
        var byteRangeOffset = -1

        while (currentCoroutineContext().isActive && selectedLine!!.isNotEmpty() && selectedLine.startsWith("#")) {
            when {
                selectedLine.startsWith("#EXT-X-KEY") -> {
                    collectDigest = parseKeyLine(selectedLine)
                }
                selectedLine.startsWith("#EXT-X-BITRATE") -> {
                    output.add(selectedLine)
                }
                // The byte range is not copied to the output; it is stored on the Segment, with -1
                // meaning none was given.
                selectedLine.startsWith("#EXT-X-BYTERANGE") -> {
                    val split = M3u8ParserUtils.parseByteRangeLine(selectedLine)
                    byteRangeSize = split.first
                    byteRangeOffset = split.second
                }
                else -> {
                    output.add(selectedLine)
                }
            }

            selectedLine = data.readUtf8Line()
                ?: throw IllegalStateException("Failed to parse playlist entry")
        }

        if (collectDigest) {
            digest.update(selectedLine!!)
        }

        // An absolute URL is reduced to its last path component, while a relative path is kept as
        // written.
        val (absoluteUri, filePath) = if (selectedLine!!.startsWith("http")) {
            selectedLine to ParserUtils.lastPathComponent(selectedLine)
        } else {
            val segment = ParserUtils.uriFromBaseAndPath(streamItem.baseUrl, selectedLine)
            segment to selectedLine
        }

        val localFile = streamItem.identifier
        val entry = Segment(
            index = segmentIndex,
            segmentUrl = absoluteUri,
            key = false,
            cached = streamItem is VideoStream,
            alternative = false,
            localFileHint = localFile,
            byteRangeStart = byteRangeOffset,
            byteRangeLength = byteRangeSize
        )
        val joiner = if (filePath.contains("?")) "&" else "?"
        // For example, with index 4 "seg1.ts" becomes "seg1.ts?sa=1&sid=<uuid>&idx=4", and video
        // streams append "&isv".
        var entryLine = "$filePath${joiner}sa=1&sid=${streamItem.uuid}&idx=$segmentIndex"
        if (streamItem is VideoStream) {
            entryLine += "&isv"
            // When no entry is recorded, the line is still rewritten and the index still advances.
            if (streamItem.hasOwnDownload()) {
                streamItem.entries.add(entry)
            } else {
                Logger.w("Expected duplicated playlist for video stream item")
            }
        } else {
            streamItem.entries.add(entry)
        }

        output.add(entryLine)
        segmentIndex++
    }

    /**
     * Returns true only when a key with an IV was registered and rewritten; unparsed keys and keys
     * without an IV are copied unchanged.
     */
    fun parseKeyLine(line: String): Boolean {
        digest.update(line)
        val map = M3u8ParserUtils.parseExtKeyLine(line)
        if (map.isEmpty()) {
            Logger.d("Unrecognized X-KEY line: $line")
            output.add(line)
            return false
        }
        // Only keys that carry an IV are registered and rewritten
        if (map.containsKey("IV")) {
            // The absolute key URL is stored under the current index, so a second such key before
            // the next segment replaces it.
            val uri = map["URI"] ?: throw IllegalArgumentException("x-key missing uri")
            val separator = if (uri.contains("?")) "&" else "?"
            val keyEntry = Segment(segmentIndex, if (uri.startsWith("http")) uri else ParserUtils.uriFromBaseAndPath(streamItem.baseUrl, uri), key = true)
            streamItem.keySegments[segmentIndex] = keyEntry
            map["URI"] = ParserUtils.lastPathComponent(uri) + separator + "sa=1&eid=${streamItem.uuid}&idx=$segmentIndex"
            output.add(M3u8ParserUtils.buildExtKeyLine(map))
            return true
        }
        output.add(line)
        return false
    }

    /**
     * Each line is written with a newline and its UTF-8 size is added to the total; cancellation
     * leaves a partial count, and without a local path the total is 0.
     */
    private suspend fun writePlaylistFile() {
        var downloadedSize = 0L
        val path = streamItem.localPath
        if (path != null) {
            FileStore.openSink(path).use { sink ->
                for (line in lines) {
                    if (!currentCoroutineContext().isActive) break
                    sink.writeUtf8(line + "\n")
                    downloadedSize += (line + "\n").utf8Size()
                }
                sink.flush()
            }
        }
        streamItem.downloadedBytes = downloadedSize
    }

    private fun computeHash(): String = digest.hexDigest()
}
