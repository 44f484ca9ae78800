/*
 * Rewrites a DASH MPD read from a byte source into a modified copy, and builds a stream item for
 * each Representation along the way. A single pull-parser pass drives every method.
 * rewriteManifest walks the MPD and Period level and hands AdaptationSets and Representations to
 * their rewrite methods. SegmentList, SegmentTemplate, SegmentBase and SegmentTimeline elements
 * are expanded by helpers that return a context object chaining base URL, stream item and
 * attributes. Each token is echoed to an XML serializer as it is read, with ids, segment URLs and
 * BaseURLs replaced by query-string forms keyed on the representation UUID, and the output
 * collects in an in-memory buffer that is written to the main manifest's local path once the whole
 * MPD is serialized. Items are emitted on a shared flow as each Representation closes, and the
 * main manifest item follows when parsing ends or fails.
 */
package app.manifest.bitrate

import app.hls.playlist.ParserResult
import com.briridor.common.internal.dashparser.DashPeriod
import com.briridor.common.internal.dashparser.SegmentTimelineElement
import com.briridor.common.internal.dashparser.UrlTemplate
import com.briridor.common.internal.dashparser.copyAllAttributes
import com.briridor.common.internal.dashparser.copyAndModifyAttributes
import com.briridor.common.internal.dashparser.copyTagRecursive
import com.briridor.common.internal.dashparser.getAttributeValue
import com.briridor.common.internal.dashparser.isEndTag
import com.briridor.common.internal.dashparser.isStartTag
import com.briridor.common.internal.dashparser.parseNextText
import com.briridor.common.internal.exceptions.ParseException
import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.utility.Logger
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.util.Util
import config.FileStore
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import okio.Buffer
import okio.BufferedSource
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import org.xmlpull.v1.XmlSerializer
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import braneria.manifest.BitrateSegmentList
import braneria.manifest.DashRepresentation as DashContent
import braneria.manifest.MainManifest
import braneria.manifest.Segment
import braneria.manifest.SilentRepresentation
import braneria.manifest.SegmentTemplateManifest
import braneria.manifest.BaseStreamItem

/**
 * ElementContext names the context chain: each rewrite method receives the enclosing context and
 * builds or returns a child whose parent links back to it.
 */
private typealias ElementContext = DashSegmentBase

/**
 * The fields below carry state across the whole pass (base URL, open Representation, open Period,
 * output buffer), so one instance handles one manifest.
 */
class ManifestParser(
    private val data: BufferedSource,
    private val streamItem: MainManifest
) {
    /**
     * Both the pull parser and the serializer used by rewriteManifest come from this factory; a
     * failure to create it surfaces as a RuntimeException during construction.
     */
    private val xmlFactory: XmlPullParserFactory = try {
        XmlPullParserFactory.newInstance()
    } catch (e: XmlPullParserException) {
        throw RuntimeException("Couldn't create XmlPullParserFactory instance: ${e.message}")
    }

    /**
     * A shared flow with no replay drops values emitted while nobody collects, so a consumer must
     * be collecting results before rewriteManifest runs to see every item; each emit waits until
     * active collectors accept the value.
     */
    private val items = MutableSharedFlow<BaseStreamItem>()
    /**
     * Receives one item per completed Representation, either a BitrateSegmentList for bitrate
     * content or the stream item itself, and finally the main manifest.
     */
    val results = items

    /**
     * Starts as the source URL with its last path component removed and is replaced by BaseURL
     * elements met while no Period is open; contexts fall back to it, and the segment helpers put
     * it in the contexts they return.
     */
    private var baseUrl: String
    /**
     * Set on entry to rewriteRepresentation and cleared after its item is emitted; segment helpers
     * read its UUID and manifest type, and rewriteAdaptationSet only starts a Representation while
     * it is null.
     */
    private var representation : DashRepresentation? = null
    /**
     * Created at each Period start tag and cleared at its end tag; its duration bounds negative
     * repeat counts in segment timelines and seeds target durations for bitrate lists.
     */
    private var period : DashPeriod? = null
    /**
     * Milliseconds parsed from mediaPresentationDuration, or C.TIME_UNSET when the attribute is
     * absent; set once per rewriteManifest call.
     */
    var mpdDuration: Long = 0
        private set

    /**
     * Collects the serializer output; copyToFile reads it out into the local file, which drains
     * it.
     */
    private val buffer: Buffer = Buffer()

    init {
        baseUrl = ParserUtils.removeLastPathComponent(streamItem.sourceUrl)
    }

    /**
     * Builds a Segment from an Initialization element (usesSourceUrl true: sourceURL and range) or
     * a SegmentURL element (media and mediaRange). A range of 100-199 gives rangeFrom 100 and
     * rangeLength 199 - 100 + 1 = 100, while 100 alone leaves rangeLength at -1, and a non-numeric
     * part throws ParseException. A range with no URL uses the base URL itself. Relative URLs are
     * resolved against baseUrl, values starting with http are kept, and null comes back when there
     * is neither URL nor range.
     */
    private fun parseMediaSegment(parser: XmlPullParser,
                                  index: Int,
                                  usesSourceUrl: Boolean,
                                  baseUrl: String): Segment? {
        val urlKey = if (usesSourceUrl) "sourceURL" else "media"
        var leafUrl = parser.getAttributeValue(urlKey)
        val rangeKey = if (usesSourceUrl) "range" else "mediaRange"
        val segmentRange = parser.getAttributeValue(rangeKey)
        var rangeFrom = -1
        var rangeLength = -1
        if (segmentRange != null) {
            try {
                val rangeParts = segmentRange.split("-")
                if (rangeParts.isNotEmpty()){
                    rangeFrom = rangeParts[0].toInt()
                    if (rangeParts.size > 1) {
                        rangeLength = rangeParts[1].toInt() - rangeFrom + 1
                    }
                }
            } catch (e: NumberFormatException) {
                Logger.w("Could not parse range defined in DASh manifest: $segmentRange")
                throw ParseException("Failed to parse range in segment definition")
            }
        }
        if ((rangeFrom >=0 || rangeLength >= 0) && leafUrl == null) {
            leafUrl = baseUrl
        }
        leafUrl?.let {
            val fullUrl = if (!it.startsWith("http")) ParserUtils.uriFromBaseAndPath(baseUrl, it) else it
            // The bitrate flag is true only while a Representation is open and its type is
            // bitrate.
            val bitrate = representation?.getManifestType() == ManifestType.ManifestTypeBitrate
            return Segment(index, fullUrl, false, bitrate, usesSourceUrl,
                "", rangeFrom, rangeLength
            )
        }
        return null
    }

    /**
     * Replaces the shared period with one whose start and duration, in milliseconds, come from the
     * attributes or the caller's defaults. For example, with a 60 s MPD a first Period without
     * attributes gets start 0 and duration 60000, and rewriteManifest then defaults the next
     * Period's start to 60000.
     */
    private fun parsePeriod(parser: XmlPullParser,
                            defaultStart: Long,
                            defaultDuration: Long) {

        var start = defaultStart
        var duration = defaultDuration
        parser.getAttributeValue("start")?.let {
            start = Util.parseXsDuration(it)
        }
        parser.getAttributeValue("duration")?.let {
            duration = Util.parseXsDuration(it)
        }
        period = DashPeriod(start, duration)
    }

    /**
     * Copies the AdaptationSet start tag with all attributes, then echoes its content until the
     * matching end tag, routing Representations and segment elements to their rewrite methods. A
     * SegmentList, SegmentTemplate or SegmentBase replaces the running context, so Representations
     * after it get that element's context as parent. The parser is left on the end tag, from which
     * the caller's loop resumes.
     */
    private suspend fun rewriteAdaptationSet(parser: XmlPullParser, serializer: XmlSerializer, context: ElementContext?) {
        serializer.startTag(parser.namespace, parser.name)
        parser.copyAllAttributes(serializer)

        val attributes = mutableMapOf<String,String>()
        SEGMENT_ATTRIBUTES.forEach {
            parser.getAttributeValue(it)?.let { value ->
                attributes[it] = value
            }
        }
        // The base URL comes from the enclosing context, else the parser-wide one, and the
        // collected segment attributes travel with this context.
        var parserContext = ElementContext(
            baseUrl = context?.baseUrl ?: baseUrl,
            parent = context,
            attributes = attributes
        )
        do {
            when (parser.nextToken()) {
                XmlPullParser.TEXT -> serializer.text(parser.text)
                XmlPullParser.COMMENT -> serializer.comment(parser.text)
                XmlPullParser.IGNORABLE_WHITESPACE -> serializer.ignorableWhitespace(parser.text)
                else -> {
                    if (parser.isStartTag("Representation")) {
                        // A Representation is rewritten only while no other is open;
                        // rewriteRepresentation resets the shared field to null when it finishes.
                        if (representation == null) {
                            rewriteRepresentation(parser, serializer, parserContext)
                        }
                    } else if (parser.isStartTag("SegmentList")) {
                        parserContext = rewriteSegmentList(parser, serializer, parserContext)
                    } else if (parser.isStartTag("SegmentTemplate")) {
                        parserContext = rewriteSegmentTemplate(parser, serializer, parserContext)
                    } else if (parser.isStartTag("SegmentBase")) {
                        // Emit a rewritten BaseURL ahead of the SegmentBase of the current representation
                        val streamItem = representation
                        // This AdaptationSet-level form carries idx=0, whereas the forms written
                        // inside a Representation use idx=1; a blank last path component writes
                        // nothing.
                        if (streamItem != null) {
                            val segmentBase = ParserUtils.lastPathComponent(parserContext.baseUrl)
                            if (segmentBase.isNotBlank()) {
                                serializer.startTag(parser.namespace, "BaseURL")
                                serializer.text("$segmentBase?sa=1&mid=${streamItem.getUuid()}&idx=0")
                                serializer.endTag(parser.namespace, "BaseURL")
                            }
                        }
                        parserContext = rewriteSegmentBase(parser, serializer, parserContext)
                    } else if (parser.isStartTag("SupplementalProperty")) {
                        // supplemental properties are not written
                    } else if (parser.isStartTag("ContentProtection")) {
                        parser.copyTagRecursive(serializer)
                    } else if (parser.isEndTag("AdaptationSet")) {
                        // The loop condition then sees this same end tag and stops.
                        serializer.endTag(parser.namespace, parser.name)
                    } else {
                        parser.copyTagRecursive(serializer)
                    }
                }
            }
        } while ((!parser.isEndTag("AdaptationSet")) && currentCoroutineContext().isActive)
    }

    /**
     * Rewrites one Representation and turns it into an emitted stream item. A fresh
     * DashRepresentation becomes the shared representation, and its attributes, mimeType-derived
     * type and UUID are set before any child is read, because the segment helpers consult it.
     * Child BaseURLs adjust the context base URL, and segment elements replace the context with
     * one holding their stream item. Afterwards the item takes the representation's UUID,
     * attributes and type, bitrate items are wrapped with a computed target duration, and the
     * result is marked prepared and emitted.
     */
    private suspend fun rewriteRepresentation(parser: XmlPullParser, serializer: XmlSerializer, context: ElementContext?) {
        val attributes = mutableMapOf<String,String>()
        SEGMENT_ATTRIBUTES.forEach {
            parser.getAttributeValue(it)?.let { value ->
                attributes[it] = value
            }
        }
        val localRepresentation = DashRepresentation()
        representation = localRepresentation
        val parserContext= ElementContext(
            baseUrl = context?.baseUrl ?: baseUrl,
            streamItem = null,
            representation = representation,
            parent = context,
            attributes = attributes
        )
        // Only the Representation's own mimeType is read here; without it the context keeps its
        // manifest type, and an unknown prefix throws from parseMediaType.
        val mimeType = parserContext.attributes["mimeType"]
        if (mimeType != null) {
            val mediaType = parseMediaType(mimeType)
            parserContext.mimeType = mimeType
            parserContext.manifestType = mediaType
        }
        localRepresentation.setAttributes(parserContext.attributes.toMap())
        localRepresentation.setManifestType(parserContext.manifestType)

        serializer.startTag(parser.namespace, parser.name)
        // The id attribute is written as the representation's UUID, which is the value
        // $RepresentationID$ takes in the rewritten SegmentTemplate URLs.
        parser.copyAndModifyAttributes(serializer) { name, value ->
            rewriteId(localRepresentation, name, value)
        }

        var hasSegmentInfo = false

        var localContext : ElementContext = parserContext
        do {
            when (parser.nextToken()) {
                XmlPullParser.TEXT -> serializer.text(parser.text)
                XmlPullParser.COMMENT -> serializer.comment(parser.text)
                XmlPullParser.IGNORABLE_WHITESPACE -> serializer.ignorableWhitespace(parser.text)
                else -> {
                    if (parser.isStartTag("BaseURL")) {
                        // The BaseURL text is not echoed here; it is resolved against the current
                        // context base (values starting with http replace it), and the rewritten
                        // form is written later, before a SegmentBase or at the end tag.
                        val url = parser.parseNextText("BaseURL")
                        localContext.apply {
                            val baseUrl = this.baseUrl
                            this.baseUrl = if (url.startsWith("http")) url else ParserUtils.uriFromBaseAndPath(baseUrl, url)
                        }
                        // Records that the Representation has an address even without segment
                        // elements, which enables the fallback item at the end tag.
                        hasSegmentInfo = true
                    } else if (parser.isStartTag("SegmentList")) {
                        // Each segment helper returns a child context whose stream item takes
                        // precedence over the BaseURL fallback.
                        localContext = rewriteSegmentList(parser, serializer, localContext)
                    } else if (parser.isStartTag("SegmentTemplate")) {
                        localContext = rewriteSegmentTemplate(parser, serializer, localContext)
                    } else if (parser.isStartTag("SegmentBase")) {
                        // Emit a rewritten BaseURL ahead of the SegmentBase
                        ParserUtils.lastPathComponent(localContext.baseUrl).let {
                            if (it.isNotBlank()) {
                                serializer.startTag(parser.namespace, "BaseURL")
                                // The rewritten BaseURL keeps only the last path component of the
                                // resolved base and adds idx=1; a blank component writes nothing.
                                serializer.text("$it?sa=1&mid=${localRepresentation.getUuid()}&idx=1")
                                serializer.endTag(parser.namespace, "BaseURL")
                                // The newline keeps the inserted BaseURL on its own line ahead of
                                // the SegmentBase start tag.
                                serializer.text("\n")
                            }
                        }
                        localContext = rewriteSegmentBase(parser, serializer, localContext)
                    } else if (parser.isStartTag("ContentProtection")) {
                        // content protection is not written for representations
                    } else if (parser.isEndTag("Representation")) {
                        // A DashContent is built from the resolved base URL and the
                        // representation's attributes only if no segment element supplied a stream
                        // item and a BaseURL was seen.
                        if (localContext.streamItem == null && hasSegmentInfo) {
                            localContext.let {
                                it.streamItem = (
                                    DashContent(
                                        it.baseUrl,
                                        localRepresentation.getManifestType(),
                                        it.attributes,
                                        it.baseUrl
                                    )
                                )
                                // A representation with only a BaseURL gets a rewritten BaseURL
                                ParserUtils.lastPathComponent(it.baseUrl).let { url ->
                                    if (url.isNotBlank()) {
                                        serializer.startTag(parser.namespace, "BaseURL")
                                        serializer.text(
                                            url + "?sa=1&mid=${localRepresentation.getUuid()}&idx=1"
                                        )
                                        serializer.endTag(parser.namespace, "BaseURL")

                                    }
                                }
                            }
                        }
                        // The end tag is written last so any inserted BaseURL stays inside the
                        // Representation.
                        serializer.endTag(parser.namespace, parser.name)
                    } else if (parser.isStartTag()) {
                        // Other child elements are copied whole; remaining events, such as stray
                        // end tags, are logged and skipped.
                        parser.copyTagRecursive(serializer)
                    } else {
                        Logger.d("Not processing ${parser.name} tag")
                    }
                }
            }
        } while ((!parser.isEndTag("Representation")) && currentCoroutineContext().isActive)
        // A Representation with neither segment elements nor a BaseURL cannot produce an item and
        // aborts with ParseException.
        val streamItem = localContext.streamItem ?: throw ParseException("Representation parsed with no Segment content")

        // Whichever helper built the item, it is stamped with this representation's UUID,
        // attributes and type, so its identity matches the id written into the output.
        streamItem.updateUuid(localRepresentation.getUuid())
        streamItem.attributes = localRepresentation.getAttributes()
        streamItem.updateManifestType(localRepresentation.getManifestType())
        // Period duration in milliseconds, or C.TIME_UNSET when no Period is open.
        streamItem.addSegment(localRepresentation, period?.getDurationMs() ?: C.TIME_UNSET )

        val item = if (streamItem.manifestType == ManifestType.ManifestTypeBitrate) {
            val list = BitrateSegmentList(streamItem, baseUrl)
            // For template items earliestPresentationTime holds the SegmentTemplate duration
            // attribute. When that is 0 or unset and the period length is known, it becomes the
            // period duration over the list's segment count, e.g. 60000 / 30 = 2000.
            if ((streamItem.earliestPresentationTime == 0L) ||
                (streamItem.earliestPresentationTime == C.TIME_UNSET)
            ) {
                val dur = period?.getDurationMs() ?: C.TIME_UNSET
                if (dur != C.TIME_UNSET) {
                    streamItem.earliestPresentationTime = dur / list.segments.size
                }
            }
            // The target duration is earliestPresentationTime over timescale, rounded up: 180000
            // at timescale 90000 gives 2 and 200000 gives 3, while an unset value gives 0.
            val targetDuration = if (streamItem.earliestPresentationTime == C.TIME_UNSET) {
                0
            } else {
                BigDecimal(streamItem.earliestPresentationTime)
                    .divide(BigDecimal(streamItem.timescale), 0, RoundingMode.CEILING)
                    .toBigIntegerExact().toInt()
            }
            list.targetDuration = targetDuration
            list
        } else {
            streamItem
        }
        item.markPrepared()
        items.emit(item)
        // Clearing the field after the emit lets the next Representation in the AdaptationSet be
        // rewritten.
        representation = null
    }

    /**
     * Copies a SegmentBase element unchanged, children included. It returns a context holding a
     * DashContent built from the context's manifest type (bitrate when there is none) and the
     * context's base URL. The returned context itself carries the parser-wide baseUrl field and
     * the open representation, or a fresh one outside a Representation.
     */
    private suspend fun rewriteSegmentBase(parser: XmlPullParser, serializer: XmlSerializer, context: ElementContext?) : ElementContext {
        serializer.startTag(parser.namespace, parser.name)
        parser.copyAllAttributes(serializer)
        val localRepresentation = representation ?: DashRepresentation()

        val localBaseUrl = context?.baseUrl ?: baseUrl
        val mediaType = context?.manifestType ?: ManifestType.ManifestTypeBitrate
        // The empty URL and attribute map are filled in by rewriteRepresentation, which also
        // stamps the UUID.
        val streamItem = DashContent("", mediaType, mapOf(), localBaseUrl)

        do {
            when (parser.nextToken()) {
                XmlPullParser.TEXT -> serializer.text(parser.text)
                XmlPullParser.COMMENT -> serializer.comment(parser.text)
                XmlPullParser.IGNORABLE_WHITESPACE -> serializer.ignorableWhitespace(parser.text)
                else -> {
                    if (parser.isEndTag("SegmentBase")) {
                        serializer.endTag(parser.namespace, parser.name)
                    } else {
                        parser.copyTagRecursive(serializer)
                    }
                }
            }
        } while ((!parser.isEndTag("SegmentBase")) && currentCoroutineContext().isActive)
        return ElementContext(baseUrl, streamItem, localRepresentation, context)
    }

    /**
     * Rewrites a SegmentList into a SilentRepresentation. The Initialization element is stored in
     * subItems under index 1 and each SegmentURL is appended to segments, both with URLs replaced
     * by query forms keyed on the representation UUID and a 1-based index. A nested
     * SegmentTimeline is expanded against the period duration in milliseconds. The returned
     * context carries the list's base URL, the item and the representation.
     */
    private suspend fun rewriteSegmentList(parser: XmlPullParser, serializer: XmlSerializer, context: ElementContext?) : ElementContext {
        val localRepresentation = representation ?: DashRepresentation()
        val base = context?.baseUrl ?: baseUrl

        // Both the list's base and the parser-wide base are passed in; the item's attributes start
        // empty and are filled by rewriteRepresentation.
        val streamItem = SilentRepresentation(base, localRepresentation.getManifestType(), mapOf(), baseUrl)

        val segments = streamItem.segments
        // Only SegmentURL elements advance the index, so the initialization and the first media
        // segment both use idx=1.
        var segmentIndex = 1

        serializer.startTag(parser.namespace, parser.name)
        parser.copyAllAttributes(serializer)

        do {
            when (parser.nextToken()) {
                XmlPullParser.TEXT -> serializer.text(parser.text)
                XmlPullParser.COMMENT -> serializer.comment(parser.text)
                XmlPullParser.IGNORABLE_WHITESPACE -> serializer.ignorableWhitespace(parser.text)
                else -> {
                    if (parser.isStartTag("Initialization")) {
                        parseMediaSegment(parser, segmentIndex, true, base)?.let { segment ->
                            streamItem.subItems.put(segmentIndex, segment)
                            val segmentUrl = segment.segmentUrl
                            // An absolute URL keeps only its last path component; one not starting
                            // with http is used whole.
                            var url = if (segmentUrl.startsWith("http")) ParserUtils.lastPathComponent(segmentUrl) else segmentUrl
                            val separator = if (segmentUrl.contains("?")) "&" else "?"
                            // For example, an absolute URL ending in init.mp4 in a bitrate
                            // representation with UUID U becomes
                            // init.mp4?sa=1&sid=U&idx=1&misid=U&isv, and a URL already holding ?
                            // is extended with & instead.
                            url = url + separator + "sa=1&sid=" + localRepresentation.getUuid() +
                                "&idx=" + segmentIndex + "&misid=" + localRepresentation.getUuid()
                            if (localRepresentation.getManifestType() == ManifestType.ManifestTypeBitrate) {
                                url = url + "&isv"
                            }
                            serializer.startTag(parser.namespace, parser.name)
                            // byte range segments without their own sourceURL get the rewritten url
                            val forRange = if (segment.byteRangeLength > 0 && parser.getAttributeValue("sourceURL") == null) {
                                serializer.attribute(parser.namespace, "sourceURL", url)
                                true
                            } else {
                                false
                            }
                            val rewrittenUrl = url
                            // Any existing sourceURL is replaced by the rewritten url, and when
                            // forRange is set the range value becomes empty.
                            parser.copyAndModifyAttributes(serializer) { name, value ->
                                rewriteSourceUrl(rewrittenUrl, forRange, name, value)
                            }
                            serializer.endTag(parser.namespace, parser.name)
                        }
                    } else if (parser.isStartTag("SegmentURL")) {
                        parseMediaSegment(parser, segmentIndex, false, base)?.let { segment ->
                            segments.add(segment)
                            val segmentUrl = segment.segmentUrl
                            var url = if (segmentUrl.startsWith("http")) ParserUtils.lastPathComponent(segmentUrl) else segmentUrl
                            val separator = if (segmentUrl.contains("?")) "&" else "?"
                            // For example, the third SegmentURL with media seg3.m4s in a video
                            // representation with UUID U becomes seg3.m4s?sa=1&sid=U&idx=3&isv.
                            url = url + separator + "sa=1&sid=" + localRepresentation.getUuid() +
                                "&idx=" + segmentIndex
                            if (localRepresentation.getManifestType() == ManifestType.ManifestTypeBitrate) {
                                url = url + "&isv"
                            }
                            serializer.startTag(parser.namespace, parser.name)
                            // byte range segments without their own media get the rewritten url;
                            // that url serves the range alone, so mediaRange is dropped
                            val forRange = if (segment.byteRangeLength > 0) {
                                // A media attribute is added only when it is missing; an existing
                                // one is replaced by rewriteMedia below in every case.
                                if (parser.getAttributeValue("media") == null) serializer.attribute(parser.namespace, "media", url)
                                true
                            } else {
                                false
                            }
                            val rewrittenUrl = url
                            parser.copyAndModifyAttributes(serializer) { name, value ->
                                rewriteMedia(rewrittenUrl, forRange, name, value)
                            }
                            serializer.endTag(parser.namespace, parser.name)
                            // The index advances only for SegmentURLs that produced a segment; an
                            // element with neither media nor range produces no segment, and its
                            // start tag is not written.
                            segmentIndex++
                        }
                    } else if (parser.isStartTag("SegmentTimeline")) {
                        // Here the timeline is bounded by the period length in milliseconds,
                        // whereas rewriteSegmentTemplate converts it to timescale units first.
                        val periodDurationMs = period?.getDurationMs() ?: C.TIME_UNSET
                        val segmentTable = parseSegmentTimeline(parser, serializer, periodDurationMs)
                        streamItem.segmentTimeline = segmentTable
                    } else if (parser.isEndTag("SegmentList")) {
                        serializer.endTag(parser.namespace, parser.name)
                    } else if (parser.isStartTag()) {
                        parser.copyTagRecursive(serializer)
                    }
                }
            }
        } while ((!parser.isEndTag("SegmentList")) && currentCoroutineContext().isActive)
        return ElementContext(base, streamItem, localRepresentation, context)

    }

    /**
     * Echoes a SegmentTimeline while expanding its S elements into one entry per segment, each
     * with a start time and duration. Each S is held pending until the next S or the closing tag,
     * because a negative r needs the following start time, or lastSegmentEndTimeMs for the last S,
     * to count its repeats. For example, S t=0 d=2 r=2 yields starts 0, 2 and 4, while S t=0
     * d=2000 r=-1 followed by S t=10000 yields ceil(10000 / 2000) = 5 entries. Failed require
     * checks and malformed numbers throw IllegalArgumentException subtypes, which rewriteManifest
     * catches.
     */
    private suspend fun parseSegmentTimeline(
        parser: XmlPullParser,
        serializer: XmlSerializer,
        lastSegmentEndTimeMs: Long
    ): ArrayList<SegmentTimelineElement> {

        serializer.startTag(parser.namespace, parser.name)

        var elapsedTime: Long = 0
        val segmentTable = ArrayList<SegmentTimelineElement>()
        var duration = C.TIME_UNSET
        var repeatCount = 0
        var havePendingS = false
        // Parse the <S> tags until we reach </SegmentTimeline>
        do {
            when (parser.nextToken()) {
                XmlPullParser.TEXT -> serializer.text(parser.text)
                XmlPullParser.COMMENT -> serializer.comment(parser.text)
                XmlPullParser.IGNORABLE_WHITESPACE -> serializer.ignorableWhitespace(parser.text)
                else -> {
                    if (parser.isStartTag("S")) {
                        val startTime =
                            parser.getAttributeValue("t")?.toLong() ?: C.TIME_UNSET
                        if (havePendingS) {
                            if (repeatCount >= 0) {
                                // r counts extra repeats, so r=2 means three segments, and the
                                // increment turns it into the total.
                                repeatCount++
                            } else {
                                // The repeat-count as authored is negative so this represents the whole
                                // of the remaining periods
                                require(duration > 0) { "Invalid segment duration in segment timeline: $duration" }
                                repeatCount = Util.ceilDivide(startTime - elapsedTime, duration).toInt()
                            }
                            for (j in 0 until repeatCount) {
                                val element = SegmentTimelineElement(elapsedTime, duration)
                                segmentTable.add(element)
                                elapsedTime += duration
                            }
                        }
                        // An S without t continues from where the previous run ended.
                        elapsedTime = if (startTime != C.TIME_UNSET) {
                            startTime
                        } else {
                            elapsedTime
                        }
                        val dValue = parser.getAttributeValue("d")
                        val repValue = parser.getAttributeValue("r")
                        // A missing d leaves duration at C.TIME_UNSET, and a missing r means a
                        // single segment.
                        duration = dValue?.toLong() ?: C.TIME_UNSET
                        repeatCount = repValue?.toInt() ?: 0
                        havePendingS = true
                        // S tags and their attributes are echoed unchanged; the timeline is read
                        // but not rewritten.
                        serializer.startTag(parser.namespace, parser.name)
                        parser.copyAllAttributes(serializer)
                    } else if (parser.isStartTag()) {
                        parser.copyTagRecursive(serializer)
                    } else if (parser.isEndTag("S") || parser.isEndTag("SegmentTimeline")) {
                        serializer.endTag(parser.namespace, parser.name)
                    }
                }
            }
        } while ((!parser.isEndTag("SegmentTimeline")) && currentCoroutineContext().isActive)
        // Flushes the last pending S, whose negative r runs up to lastSegmentEndTimeMs.
        if (havePendingS) {
            val rCount = if (repeatCount >= 0) {
                repeatCount + 1
            } else {
                // The repeat-count as authored is negative so this represents the whole
                // of the remaining periods
                require(duration > 0) { "Invalid segment duration in segment timeline: $duration" }
                Util.ceilDivide(lastSegmentEndTimeMs - elapsedTime, duration).toInt()
            }
            for (j in 0 until rCount) {
                val element = SegmentTimelineElement(elapsedTime, duration)
                segmentTable.add(element)
                elapsedTime += duration
            }
        }

        return segmentTable
    }

    /**
     * Rewrites a SegmentTemplate so its media and initialization point at query forms resolved per
     * representation. It builds a SegmentTemplateManifest from the original compiled templates,
     * the start number, timescale and duration, and any expanded timeline. Timescale falls back to
     * the context's timescale attribute and then to 1, and startNumber defaults to 1.
     */
    private suspend fun rewriteSegmentTemplate(parser: XmlPullParser, serializer: XmlSerializer, context: ElementContext?) : ElementContext {
        val base = context?.baseUrl ?: baseUrl
        val duration = parser.getAttributeValue("duration")?.toLong() ?: C.TIME_UNSET
        val timescale = parser.getAttributeValue("timescale")?.toLong()
            ?: context?.attributes?.get("timescale")?.toLong() ?: 1L
        val startSegment = parser.getAttributeValue("startNumber")?.toLong() ?: 1L

        // The return inside run leaves rewriteSegmentTemplate itself: a template without media is
        // copied verbatim and passes only its bandwidth, startNumber, timescale and duration on,
        // in the returned context.
        val mediaResource = parser.getAttributeValue("media")?: run {
            // The attributes are read while the parser is still on the start tag.
            val attrKeys = listOf("bandwidth", "startNumber", "timescale", "duration")
            val attrValues = mutableMapOf<String,String>()
            attrKeys.forEach {key ->
                parser.getAttributeValue(key)?.let {
                    attrValues[key] = it
                }
            }
            parser.copyTagRecursive(serializer)
            val localRepresentation = representation ?: DashRepresentation()
            return ElementContext(baseUrl, null, localRepresentation, context, attributes = attrValues)
        }
        serializer.startTag(parser.namespace, parser.name)
        val template = UrlTemplate.compile(mediaResource)

        // The context's mime type is resolved here if still unset, so a template directly under an
        // AdaptationSet gets a manifest type from the AdaptationSet's mimeType.
        if (context != null && context.mimeType == null) {
            val mimeType = context.attributes["mimeType"]
            if (mimeType != null) {
                val parsedType = parseMediaType(mimeType)
                context.mimeType = mimeType
                context.manifestType = parsedType
            }
        }

        val mediaType = context?.manifestType
        val uriQualifier = if (mediaType == ManifestType.ManifestTypeBitrate) "&isv" else ""
        // For example, a video template v_$Number$.m4s becomes
        // segment?sa=1&sid=$RepresentationID$&isv&idx=$Number$, a template using only $Time$ gets
        // &idx=0&ts=$Time$, and any other template falls back to $Number$.
        val mediaUrlTemplate = StringBuilder("segment?sa=1&sid=\$RepresentationID\$${uriQualifier}")
            .append( if (template.containsNumber()) "&idx=\$Number\$" else
                if (template.containsTimeline()) "&idx=0&ts=\$Time\$" else
                "&idx=\$Number\$"
            )

        // The initialization form uses sid=0 and carries the representation id in misid; its idx
        // suffix is appended only when the template has an initialization attribute.
        val initialTemplate = StringBuilder("initsegment?sa=1&sid=0&misid=\$RepresentationID\$").append(uriQualifier)
        val initializationPath = parser.getAttributeValue("initialization")
        val initializationTemplate = initializationPath?.let {
            val iTemplate = UrlTemplate.compile(initializationPath)
            initialTemplate.append(
                if (iTemplate.containsNumber()) "&idx=\$Number\$" else
                    if (iTemplate.containsTimeline()) "&idx=1&ts=\$Time\$" else
                        "&idx=1"
            )
            iTemplate
        }

        val localType = representation?.getManifestType() ?:  ManifestType.ManifestTypeBitrate
        val streamItem = SegmentTemplateManifest(base, localType, mapOf(), baseUrl, template, initializationTemplate)
        // earliestPresentationTime stores the template's duration attribute in timescale units,
        // and rewriteRepresentation later derives the target duration from it.
        streamItem.earliestPresentationTime = duration
        streamItem.startNumber = startSegment
        streamItem.timescale = timescale

        // startNumber is written as 1 while streamItem.startNumber keeps the original value.
        parser.copyAndModifyAttributes(serializer) { name, value ->
            rewriteSegmentAttribute(
                mediaUrlTemplate.toString(),
                initialTemplate.toString(),
                name,
                value
            )
        }

        do {
            when (parser.nextToken()) {
                XmlPullParser.TEXT -> serializer.text(parser.text)
                XmlPullParser.COMMENT -> serializer.comment(parser.text)
                XmlPullParser.IGNORABLE_WHITESPACE -> serializer.ignorableWhitespace(parser.text)
                else -> {
                    if (parser.isStartTag("SegmentTimeline")) {
                        // A negative repeat count runs to the end of the period, in timescale units.
                        val periodEnd = period?.getDurationMs()?.takeIf { it != C.TIME_UNSET }?.let { it * timescale / 1000 } ?: C.TIME_UNSET
                        val segmentTable = parseSegmentTimeline(parser, serializer, periodEnd)
                        streamItem.segmentTimeline = segmentTable
                    } else if (parser.isEndTag("SegmentTemplate")) {
                        serializer.endTag(parser.namespace, parser.name)
                    } else if (parser.isStartTag()) {
                        parser.copyTagRecursive(serializer)
                    }
                }
            }
        } while ((!parser.isEndTag("SegmentTemplate")) && currentCoroutineContext().isActive)
        val localRepresentation = representation ?: DashRepresentation()
        // As in the other helpers, the returned context holds the parser-wide baseUrl rather than
        // base.
        return ElementContext(baseUrl, streamItem, localRepresentation, context)
    }

    /**
     * Moves the serialized manifest from buffer to the main manifest's local path in reads of up
     * to 8 KiB, flushing after each write, and records the byte total in downloadedBytes. Each
     * read consumes the buffer, and the loop ends when the buffer is empty or the coroutine is
     * cancelled. Without a local path nothing is written and downloadedBytes becomes 0.
     */
    private suspend fun copyToFile() {
        var storedSize = 0L
        streamItem.localPath?.let { path ->
            val localBuffer: Buffer = Buffer()
            FileStore.openSink(path).use { os ->
                while (currentCoroutineContext().isActive) {
                    val read = buffer.read(localBuffer, 8 * 1024)

                    if (read == -1L) break

                    storedSize += read

                    os.write(localBuffer, read)
                    os.flush()
                }
            }
        }
        streamItem.downloadedBytes = storedSize
    }

    /**
     * Runs the single parse-and-rewrite pass, saves the result and reports success together with
     * any error message. The first event must be an MPD start tag, or a ParseException is thrown.
     * Top-level segment elements set a context that is passed to every later AdaptationSet, and
     * Period tags maintain the shared period and the default start of the next Period. IO,
     * argument, state and pull-parser exceptions become the result message, and the main manifest
     * item is emitted after success or any such caught failure.
     */
    suspend fun rewriteManifest(): ParserResult {

        var parsed = false
        var msg = ""
        try {
            val parser = xmlFactory.newPullParser()
            // No encoding is given, so the pull parser detects it from the input.
            parser.setInput(data.inputStream(), null)

            val serializer = xmlFactory.newSerializer()
            serializer.setOutput(buffer.outputStream(), Charsets.UTF_8.name())

            // try move to first start element
            if (parser.next() == XmlPullParser.START_TAG && parser.name == "MPD") {
                serializer.startDocument(null, false)
                val elementTag = parser.name

                serializer.startTag(parser.namespace, elementTag)
                parser.copyAllAttributes(serializer)
                val mediaPresentationDuration = parser.getAttributeValue("mediaPresentationDuration")
                mpdDuration = if (mediaPresentationDuration != null) Util.parseXsDuration(mediaPresentationDuration) else C.TIME_UNSET
                var periodStartMs: Long = 0L
                var parentContext: ElementContext? = null

                do {
                    when (parser.nextToken()) {
                        XmlPullParser.TEXT -> {
                            serializer.text(parser.text)
                        }
                        XmlPullParser.COMMENT -> serializer.comment(parser.text)
                        XmlPullParser.IGNORABLE_WHITESPACE -> serializer.ignorableWhitespace(parser.text)

                        else -> {
                            when {
                                parser.isStartTag("BaseURL") -> {
                                    val url = parser.parseNextText("BaseURL")
                                    // While a Period is open the safe call hands the URL to the
                                    // period; otherwise the URL is resolved against the
                                    // parser-wide baseUrl and replaces it. No BaseURL is written
                                    // at this level.
                                    period?.setBaseUrl(url)?: run{
                                        baseUrl = if (url.startsWith("http")) url else ParserUtils.uriFromBaseAndPath(baseUrl, url)
                                    }
                                }
                                // AdaptationSets receive the context of the last top-level segment
                                // element, or null if there is none.
                                parser.isStartTag("AdaptationSet") -> rewriteAdaptationSet(parser, serializer, parentContext)
                                parser.isStartTag("SegmentBase") -> {
                                    parentContext = rewriteSegmentBase(parser, serializer, null)
                                }
                                parser.isStartTag("SegmentList") -> {
                                    parentContext = rewriteSegmentList(parser, serializer, null)
                                }
                                parser.isStartTag("SegmentTemplate") -> {
                                    parentContext = rewriteSegmentTemplate(parser, serializer, null)
                                }
                                parser.isStartTag("Period") -> {
                                    serializer.startTag(parser.namespace, parser.name)

                                    // The default duration is the time left in the MPD after the
                                    // running start offset.
                                    parsePeriod(parser, periodStartMs, mpdDuration - periodStartMs)
                                    parser.copyAllAttributes(serializer)

                                    val periodDurationMs = period?.getDurationMs() ?: C.TIME_UNSET
                                    val attrValues = mutableMapOf<String,String>()
                                    SEGMENT_ATTRIBUTES.forEach {key ->
                                        parser.getAttributeValue(key)?.let {
                                            attrValues[key] = it
                                        }
                                    }
                                    period?.setAttributes(attrValues)

                                    // The next Period's default start is this Period's start plus
                                    // its duration, e.g. 0 + 60000; an unknown duration makes it
                                    // C.TIME_UNSET.
                                    periodStartMs = if (periodDurationMs != C.TIME_UNSET ) (period?.getStartMs() ?: 0L) + periodDurationMs else C.TIME_UNSET
                                }
                                parser.isEndTag("Period") -> {
                                    // With period cleared, later BaseURLs update the parser-wide
                                    // base and timelines lose their period bound.
                                    period = null
                                    serializer.endTag(parser.namespace, parser.name)
                                }
                                parser.isEndTag(elementTag) -> {
                                    serializer.endTag(parser.namespace, parser.name)
                                }
                                else ->
                                    parser.copyTagRecursive(serializer)
                            }
                        }
                    }
                } while (!parser.isEndTag(elementTag) && currentCoroutineContext().isActive)
                serializer.endDocument()
                serializer.flush()

                // The buffer holds the whole rewritten document at this point; the copy is skipped
                // if the coroutine was cancelled.
                if (currentCoroutineContext().isActive) {
                    copyToFile()
                }
                parsed = true
            } else {
                throw ParseException("inputStream does not contain a valid media presentation description")
            }
        } catch (e: IOException) {
            msg = e.message.toString()
        } catch (e: IllegalArgumentException) {
            msg = e.message.toString()
        } catch (e: IllegalStateException) {
            msg = e.message.toString()
        } catch(e: XmlPullParserException){
            msg = e.message.toString()
        }
        // Emitted after success or a caught failure, so collectors see the main manifest after any
        // representation items.
        items.emit(streamItem)
        return ParserResult(parsed, msg)
    }

    companion object {

        /**
         * Attribute mapper for Representation start tags: only the id value changes, becoming the
         * representation's UUID.
         */
        fun rewriteId(
            localRepresentation: DashRepresentation,
            name: String,
            value: String
        ): String {
            return if(name == "id") {
                localRepresentation.getUuid()
            } else {
                value
            }
        }

        /**
         * Attribute mapper for Initialization elements: sourceURL becomes the rewritten url, and
         * range becomes empty when forRange is set, since the rewritten url then stands for that
         * range.
         */
        fun rewriteSourceUrl(
            baseUrl : String,
            forRange: Boolean,
            name: String,
            value: String
        ): String {
            return when(name) {
                "sourceURL" -> baseUrl
                "range" -> if (forRange) "" else value
                else -> value
            }
        }

        /**
         * Attribute mapper for SegmentURL elements: media becomes the rewritten url, and
         * mediaRange becomes empty when forRange is set.
         */
        fun rewriteMedia(
            baseUrl : String,
            forRange: Boolean,
            name: String,
            value: String
        ): String {
            return when(name) {
                "media" -> baseUrl
                "mediaRange" -> if (forRange) "" else value
                else -> value
            }
        }

        /**
         * Attribute mapper for SegmentTemplate: media and initialization take the rewritten
         * templates and startNumber becomes "1", while all other values pass through.
         */
        fun rewriteSegmentAttribute(
            mediaUrlTemplate : String,
            initializationTemplate: String,
            name: String,
            value: String
        ): String {
            return when(name) {
                "startNumber" -> "1"
                "media" -> mediaUrlTemplate
                "initialization" -> initializationTemplate
                else -> value
            }
        }

        /**
         * Maps a mime type prefix to a manifest type: video/mp4 gives bitrate and audio/mp4 gives
         * audio, while anything outside the four prefixes, such as text/vtt, throws
         * ParseException.
         */
        fun parseMediaType(mimeType : String): ManifestType {
            return when {
                mimeType.startsWith("audio") -> ManifestType.ManifestTypeAudio
                mimeType.startsWith("video") -> ManifestType.ManifestTypeBitrate
                mimeType.startsWith("subtitle") -> ManifestType.ManifestTypeCC
                mimeType.startsWith("application") -> ManifestType.ManifestTypeApplication
                else -> throw ParseException("Unrecognized media type in dash manifest: $mimeType")
            }
        }

        /**
         * Attributes copied from Period, AdaptationSet and Representation elements into the period
         * and context attribute maps.
         */
        private val SEGMENT_ATTRIBUTES = listOf("mimeType", "id", "codecs", "width", "height",
            "lang", "bandwidth", "startNumber", "timescale", "duration")
    }
}
