package braneria.manifest

import app.call.DownloadResponse as Response
import com.briridor.common.data.events.errorcategories.BraneRiaErrorCategory.BraneRiaErrorCode
import com.briridor.common.internal.exceptions.ParseException
import com.briridor.common.manifeststream.ParsingStatus
import com.briridor.common.utility.Logger
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * The manifest loading coroutine. Downloads the main manifest, then hands off
 * the opened source to the matching parser until complete.
 */
internal class ManifestScope(private val loader : ManifestParsingManager)  {

    /**
     * Main loading function. Hands off the source to an appropriate parser and
     * handles any failures.
     */
    suspend fun run() {

        val request = Request.Builder()
                .tag(loader.mainItem) //Tag the request with the manifest download item
                .url(loader.mainItem.sourceUrl) //Use the manifest url
                .build()

        var response : Response? = null
        try {
            response = loader.segmentBuffer.execute(request) ?: throw IOException("No response for the manifest request")

            var searchForType = true
            var parseAsDash = false

            //Read through a peeked view so the parser still gets the stream from the start
            //Peek for the header line to tell us what type of manifest
            //we are parsing
            val buffer = response.source.peek()

            // Stops at the first line starting with #EXTM3U or <MPD, or at end of stream. There is
            // no line limit, so a body without either marker is read to its end through the peek.
            while (searchForType) {

                //Get the next line or break if we hit nothing
                val inputLine = buffer.readUtf8Line() ?: break
                //Manifest type
                when {
                    inputLine.startsWith("#EXTM3U") -> searchForType = false //Is HLS
                    inputLine.startsWith("<MPD") -> {

                        searchForType = false
                        parseAsDash = true
                    }
                }
            }

            when {
                // Still searching means the stream ended with no marker, for example an empty
                // body.
                searchForType -> {

                    loader.manifestStatus.value = ParsingStatus.Failure
                    reportError("Could not determine the manifest type - invalid manifest?")
                }
                //Hand off to the relevant manifest handler

                parseAsDash -> {
                    // The config flag and the item flag are both set before the parser gets the
                    // source, so they agree with the detected type.
                    loader.config.isHls = false
                    loader.mainItem.useHls = false
                    // The full source is passed here, not the peeked view. Peeking consumed
                    // nothing, so the parser starts at the first byte.
                    loader.parseStreams(response.source, loader.mainItem)
                }
                else -> {
                    loader.config.isHls = true
                    loader.mainItem.useHls = true
                    loader.parseManifest(response.source, loader.mainItem)
                }
            }
        }
        catch (e : CancellationException)
        {
            loader.manifestStatus.value = ParsingStatus.Failure
            reportError("Cancelled")
        }
        catch(e: ParseException)
        {
            loader.manifestStatus.value = ParsingStatus.Failure
            reportError(e.message ?: "Parsing Failure")
        }
        catch(e: IOException)
        {
            loader.manifestStatus.value = ParsingStatus.Failure
            reportError(e.message ?: "Failed to read manifest contents")
        }
        catch(e: IllegalStateException)
        {
            loader.manifestStatus.value = ParsingStatus.Failure
            reportError(e.message ?: "Illegal State Exception")
        }
        catch(e:Exception)
        {
            // Unlike the cases above, this one is not reported as a parsing error. It is logged
            // and rethrown after the status is set.
            loader.manifestStatus.value = ParsingStatus.Failure
            Logger.e("Unhandled exception : ${e.message}")
            throw e
        }
        finally {
            //Close quietly, letting only runtime exceptions through
            val source = response?.source
            // The response is null when execute threw, so there is nothing to close.
            if (source != null) {
                try {
                    source.close()
                } catch (rethrown : RuntimeException) {
                    // A runtime exception from close escapes the finally block and replaces any
                    // exception already propagating.
                    throw rethrown
                } catch (ignored : Exception) {
                }
            }
        }

    }

    //Inlined so the reported stack element belongs to the caller
    private inline fun reportError(message : String)
    {
        loader.reportError(Throwable().stackTrace[0],BraneRiaErrorCode.MANIFEST_PARSING_FAILURE,message)
    }
}
