/*
 * Reads an HLS master playlist line by line from the source, sends each tag it recognises to a
 * handler and keeps every other line unchanged in an output buffer. The audio, subtitle,
 * closed-caption, variant-stream and inline-playlist handlers each emit a manifest item on
 * itemFlow and append rewritten lines to the buffer; some of them read further lines from the same
 * source. The handlers share two pieces of state: the lines buffer and the mutable baseUrl, which
 * each media URI changes. After the loop, the buffer is written to the main item's local path. The
 * main item itself is emitted last.
 */
package app.hls.playlist

import com.briridor.common.internal.hlsparser.M3u8ParserUtils
import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.utility.Logger
import config.FileStore
import java.net.MalformedURLException
import java.net.URI
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import okio.BufferedSource
import okio.utf8Size
import braneria.manifest.AudioMediaItem
import braneria.manifest.BitrateSubManifest
import braneria.manifest.HlsManifest
import braneria.manifest.MainManifest
import braneria.manifest.BaseStreamItem
import braneria.manifest.SubManifestStreamItem

/**
 * Parses an HLS master playlist, emits every discovered manifest item on [itemFlow]
 * and writes the rewritten playlist to the stream item's local path.
 */
class HlsPlaylistParser(
    private val data: BufferedSource,
    private val streamItem: MainManifest
) {

    /**
     * This uses MutableSharedFlow defaults, so it has no replay and no buffer. Items emitted while
     * nobody is collecting are lost, so collectors must subscribe before parseLines runs.
     */
    val itemFlow = MutableSharedFlow<BaseStreamItem>()


    /**
     * This starts as the directory of the source URL. Each media line with a URI replaces it with
     * that URI's directory, so later '/'-rooted URIs and inline manifests use the latest value.
     */
    private var baseUrl: String
    private val lines = mutableListOf<String>()
    /**
     * Only inline playlist failures add messages here.
     */
    private val errors = mutableListOf<String>()

    init {
        // A malformed source URL makes construction fail with IllegalArgumentException.
        baseUrl = try {
            ParserUtils.removeLastPathComponent(streamItem.sourceUrl)
        } catch (mue: MalformedURLException) {
            throw IllegalArgumentException("Invalid remote path")
        }
    }

    suspend fun parseLines(): ParserResult {
        var result = ""
        var success = true
        try {
            // The loop ends at end of input, when readUtf8Line returns null, or when the coroutine
            // is cancelled.
            while (currentCoroutineContext().isActive) {
                val line = data.readUtf8Line() ?: break
                when {
                    line.startsWith("#EXT-X-PLAYLIST-TYPE") -> {
                        parseInlinePlaylist(line, data)
                    }
                    // This prefix also matches #EXT-X-MEDIA-SEQUENCE. That line has no TYPE=
                    // value, so handleMediaLine keeps it verbatim.
                    line.startsWith("#EXT-X-MEDIA") -> {
                        handleMediaLine(line)
                    }
                    line.startsWith("#EXT-X-STREAM-INF") -> {
                        parseStreamInf(line, data)
                    }
                    line.startsWith("#EXT-X-I-FRAME-STREAM-INF") -> {
                        // I-frame stream lines are dropped from the output
                    }
                    else -> lines.add(line)
                }
            }
        } catch (ise: IllegalStateException) {
            // Only IllegalStateException and IllegalArgumentException are caught. They stop the
            // loop, but the lines collected so far are still written. Any other exception skips
            // both the write and the final emit.
            Logger.e("Issue in parser ${ise.message}")
            success = false
            result = ise.message.toString()
        } catch (iae: IllegalArgumentException) {
            Logger.e("Issue in parser ${iae.message}")
            success = false
            result = iae.message.toString()
        }
        // The write runs before the emit, so collectors see downloadedBytes already set on the
        // main item.
        if (currentCoroutineContext().isActive) writeOutput()
        itemFlow.emit(streamItem)
        return ParserResult(success, result)
    }

    private suspend fun handleMediaLine(line: String) {
        // Subtitles and closed captions are checked before audio, and both map to the CC type.
        if (line.contains("TYPE=SUBTITLES") || line.contains("TYPE=CLOSED-CAPTIONS")) {
            parseMediaInfLine(line, ManifestType.ManifestTypeCC)
        } else if (line.contains("TYPE=AUDIO")) {
            parseMediaInfLine(line, ManifestType.ManifestTypeAudio)
        } else {
            // If it's another type we don't handle it
            lines.add(line)
        }
    }

    private suspend fun parseMediaInfLine(line: String, type: ManifestType) {
        val map = M3u8ParserUtils.parseMediaInfLine(line)
        // A missing GROUP-ID is only logged; parsing continues.
        if (!map.containsKey("group-id")) Logger.d("GROUP-ID property is expected")
        var url = map["uri"]
        if (url == null) {
            // uri isn't specified, so no need to parse
            lines.add(line)
            return
        }
        url = resolveUri(url)
        // This changes baseUrl for every later resolveUri call and for later inline manifests.
        baseUrl = ParserUtils.removeLastPathComponent(url)
        // A missing NAME throws, which ends the whole parse with success false.
        val name = map["name"] ?: throw IllegalArgumentException("MediaInf missing name")
        val clearName = name.replace(" ", "").replace("/", "")
        val mediaType = if (type == ManifestType.ManifestTypeAudio) "audio" else "cc"
        Logger.d("Parsing HLS $mediaType with name $clearName")
        when (type) {
            ManifestType.ManifestTypeAudio -> {
                val newItem = AudioMediaItem(url, map, baseUrl)
                itemFlow.emit(newItem)
                // The original #EXT-X-MEDIA line is not kept; the lines built by the item replace
                // it.
                lines.addAll(newItem.buildMediaInfLines())
            }
            ManifestType.ManifestTypeCC -> {
                val newItem = SubManifestStreamItem(url, map, baseUrl)
                itemFlow.emit(newItem)
                lines.addAll(newItem.buildMediaLines())
            }
            else -> Logger.w("unhandled manifest type in parseGroupId")
        }
    }

    private fun resolveUri(uri: String): String {
        var result = uri
        if (!uri.startsWith("http")) {
            var newUrl = baseUrl
            if (uri[0] != '/')
                newUrl = streamItem.manifestBaseUrl
            val resolver = URI(newUrl)
            result = if (resolver.port == 80 || resolver.port <= 0)
                URI.create("${resolver.scheme}://${resolver.host}${resolver.path}")
                    .resolve(uri)
                    .toString()
            else
                URI.create("${resolver.scheme}://${resolver.host}:${resolver.port}${resolver.path}").resolve(uri)
                    .toString()
        } else {
            try {
                URI.create(uri)
            } catch (iae: IllegalArgumentException) {
                try {
                    // If the absolute URI fails to parse, braces are percent-encoded and that
                    // encoded form is returned. Otherwise the input is returned unchanged.
                    result = uri.replace("\\{".toRegex(), "%7B")
                        .replace("\\}".toRegex(), "%7D")

                    URI.create(result)
                } catch (iae: IllegalArgumentException) {
                    throw IllegalArgumentException("URI cannot be parsed")
                }
            }
        }
        return result
    }

    /**
     * The rest of the source is handed to HlsPlaylistRewriter. On success, the tag line and the
     * rewriter's lines are appended. On failure, the message is recorded and the thrown exception
     * aborts parseLines.
     */
    private suspend fun parseInlinePlaylist(line: String, source: BufferedSource) {
        val manifestItem = HlsManifest(
            ParserUtils.removeLastPathComponent(streamItem.sourceUrl),
            baseUrl
        )

        val playlistParser = HlsPlaylistRewriter(source, manifestItem)
        val playlistParserResult = playlistParser.readPlaylist()
        if (playlistParserResult.success) {
            itemFlow.emit(manifestItem)
            lines.add(line)
            lines.addAll(playlistParser.lines)
        } else {
            errors.add(playlistParserResult.errorMessage)
            throw IllegalStateException("Inline playlist parse failed")
        }
    }

    private suspend fun parseStreamInf(line: String, source: BufferedSource) {
        val map = M3u8ParserUtils.parseStreamInfLine(line)
        // next line is the url
        val url: String = source.readUtf8Line()
            ?: throw IllegalStateException("Video stream with invalid manifest uri")
        val fullUrl = resolveUri(url)
        val newBaseUrl = ParserUtils.removeLastPathComponent(fullUrl)
        val subManifest = BitrateSubManifest(fullUrl, url, map, newBaseUrl)
        itemFlow.emit(subManifest)
        // Each variant becomes an attributes line, its session URL and a blank line.
        val newlines = listOf<String>(
            M3u8ParserUtils.buildStreamInfLine(subManifest.attributes),
            subManifest.getSessionUrl()
        )
        lines.addAll(newlines)
        // Add a blank line after each stream entry
        lines.add("")
    }

    private suspend fun writeOutput() {
        var size: Long = 0
        // If there is no local path, nothing is written and downloadedBytes is set to 0.
        streamItem.localPath?.let { path ->
            val sink = FileStore.openSink(path)
            sink.use { writer ->
                for (line in lines) {
                    // Cancellation mid-write leaves a partial file, and size then counts only the
                    // lines already written.
                    if (!currentCoroutineContext().isActive) {
                        break
                    }
                    writer.writeUtf8("$line\n")
                    // Counts the encoded bytes, so the total matches the file size.
                    size += "$line\n".utf8Size()
                }
                writer.flush()
            }
        }
        streamItem.downloadedBytes = size
    }
}
