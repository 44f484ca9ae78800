package app.manifest.bitrate

import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.utility.Logger
import braneria.manifest.Segment
import braneria.manifest.SegmentTemplateManifest
import braneria.manifest.SilentRepresentation

/**
 * Only used by manifest parsing, this data structure represents the nested hierarchy
 * of segment information as found in the dash manifest XML:
 *
 * ```
 * MPD
 * |- Period*
 *      |-AdaptationSet*
 *      ||- Representation*
 *      |||- SegmentBase?
 *      |||- SegmentTemplate?
 *      |||- SegmentList?
 * ```
 * Note: tags with asterisks support multiple items, while a question mark indicates
 * that the item is optional.
 *
 * A hierarchical tree structure is used to mimic this structure.
 * Segment information is omitted, and a new structure DashRepresentation is added to propagate
 * the selected adaptation set.
 *
 * ```
 * - MPD
 * | - Period*
 * |   - AdaptationSet*
 * |      - Representation*
 * |         - BaseUrl             | DashSegmentBase (baseUrl)
 * |         - SegmentBase?        | DashSegmentBase (streamItem)
 * |         - SegmentTemplate?    | DashSegmentBase (streamItem)
 * |         - SegmentList?        | DashSegmentBase (streamItem)
 * ```
 */
internal data class DashSegmentBase(
    var baseUrl: String,
    var streamItem: braneria.manifest.DashRepresentation? = null,
    // Additional information for selection during the parse
    val representation: DashRepresentation? = null,
    val parent: DashSegmentBase? = null,
    // Holder during the parse for the MimeType value
    var mimeType: String? = parent?.mimeType,
    // Holder during the parse for the ManifestType type
    var manifestType: ManifestType = parent?.manifestType ?: ManifestType.ManifestTypeBitrate,
    // Arbitrary attributes maps to contain information as the parser traverses the manifest
    var attributes: MutableMap<String, String> = mutableMapOf<String, String>()
) {

    init {
        if (parent != null) {
            // Own attribute values win; missing ones are taken from the parent
            val combinedKeySet = attributes.keys + parent.attributes.keys
            val resolvedAttributes = combinedKeySet.map { key ->
                val resolvedValue =
                    attributes[key] ?: parent.attributes[key].orEmpty()
                return@map Pair(key, resolvedValue)
            }
            attributes = resolvedAttributes.toMap().toMutableMap()

            // The parent is merged before the grandparent. The first merge fills an empty
            // streamItem, so the grandparent's item only appends when both are
            // SilentRepresentation and otherwise logs the override warning.
            val resolvedStreamItem = parent.streamItem
            if (resolvedStreamItem != null) {
                mergeStreamItem(resolvedStreamItem)
            }
            val resolvedParentStreamItem = parent.parent?.streamItem
            if (resolvedParentStreamItem != null) {
                mergeStreamItem(resolvedParentStreamItem)
            }
        }
    }

    fun mergeStreamItem(item: braneria.manifest.DashRepresentation) {
        // A streamItem given to the constructor is never replaced by a parent's item; it is only
        // extended or kept.
        streamItem.let { current ->
            if (current == null) {
                streamItem = when (item) {
                    is SegmentTemplateManifest -> {
                        // A new object of the same subtype is built so the child does not share
                        // the parent's instance, and toMap gives the child its own attribute map.
                        SegmentTemplateManifest(
                            sourceUrl = item.sourceUrl,
                            manifestType = item.manifestType,
                            attributes = item.attributes.toMap(),
                            basePathUrl = item.baseUrl,
                            mediaTemplate = item.mediaTemplate,
                            initTemplate = item.initTemplate
                        ).apply {
                            copyFrom(item)
                        }
                    }

                    is SilentRepresentation -> {
                        SilentRepresentation(
                            sourceUrl = item.sourceUrl,
                            manifestType = item.manifestType,
                            attributes = item.attributes.toMap(),
                            basePathUrl = item.baseUrl
                        ).apply {
                            copyFrom(item)
                        }
                    }

                    else -> {
                        braneria.manifest.DashRepresentation(
                            sourceUrl = item.sourceUrl,
                            manifestType = item.manifestType,
                            attributes = item.attributes.toMap(),
                            basePathUrl = item.baseUrl,
                        ).apply {
                            copyFrom(item)
                        }
                    }
                }
            } else if (current is SilentRepresentation && item is SilentRepresentation) {
                // Merge the sub items and append the segments with sequential indexes
                current.subItems.putAll(
                    item.subItems.mapValues {
                        // The segment type is true only when the receiving item is a bitrate
                        // manifest, whatever the source item's type.
                        val type = current.manifestType == ManifestType.ManifestTypeBitrate
                        Segment(
                            index = it.value.index,
                            segmentUrl = it.value.segmentUrl,
                            cached = type,
                            alternative = it.value.alternative,
                            localFileHint = it.value.localFileHint,
                            byteRangeStart = it.value.byteRangeStart,
                            byteRangeLength = it.value.byteRangeLength,
                        )
                    }
                )
                // Appended segments continue the numbering: with 3 existing segments, two merged
                // ones get indexes 4 and 5.
                val segmentCount = current.segments.size
                current.segments.addAll(
                    item.segments.mapIndexed { index, segmentItem ->
                        val type = current.manifestType == ManifestType.ManifestTypeBitrate
                        Segment(
                            index = segmentCount + index + 1,
                            segmentUrl = segmentItem.segmentUrl,
                            cached = type,
                            alternative = segmentItem.alternative,
                            localFileHint = segmentItem.localFileHint,
                            byteRangeStart = segmentItem.byteRangeStart,
                            byteRangeLength = segmentItem.byteRangeLength,
                        )
                    }
                )
            } else {
                // The child's existing stream item is kept and the parent's is ignored.
                Logger.w("Child stream item overrides a parent stream item in the dash manifest")
            }
        }
    }
}
