/*
 * Maps each manifest type to a shared BaseStreamItem mutex and to a short text label. Bitrate
 * items get globalMutex and audio items get readMutex. Every other type, master, CC, I-frame and
 * application included, falls through to writeMutex, so all of those share one lock.
 */
package braneria.manifest

import com.briridor.common.manifeststream.ManifestType
import kotlinx.coroutines.sync.Mutex

object ManifestTypeHelper {

    fun mutexFor(item: BaseStreamItem): Mutex {
        return if (item.manifestType == ManifestType.ManifestTypeBitrate) {
            BaseStreamItem.globalMutex
        } else if (item.manifestType == ManifestType.ManifestTypeAudio) {
            BaseStreamItem.readMutex
        } else {
            BaseStreamItem.writeMutex
        }
    }

    fun typeLabel(manifestType: ManifestType): String {
        return when (manifestType) {
            ManifestType.ManifestTypeMaster -> "Master"
            ManifestType.ManifestTypeBitrate -> "BR"
            ManifestType.ManifestTypeAudio -> "AU"
            ManifestType.ManifestTypeCC -> "CC"
            ManifestType.HlsManifestTypeIframe -> "IF"
            ManifestType.ManifestTypeApplication -> "Application"
        }
    }
}
