/*
 * Maps ManifestType ordinals to case numbers for branching on map[type.ordinal()]:
 * ManifestTypeMaster 1, ManifestTypeBitrate 2, ManifestTypeAudio 3, ManifestTypeCC 4,
 * HlsManifestTypeIframe 5 and ManifestTypeApplication 6, with any other constant at 0. Separate
 * try blocks mean a constant absent at runtime leaves only its own slot at 0.
 */
package braneria.manifest;

import com.briridor.common.manifeststream.ManifestType;

public abstract class ManifestSwitchMap {

    public static final int[] $SwitchMap$com$briridor$common$manifeststream$ManifestType;

    static {
        int[] map = new int[ManifestType.values().length];
        try {
            map[ManifestType.ManifestTypeMaster.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[ManifestType.ManifestTypeBitrate.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[ManifestType.ManifestTypeAudio.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[ManifestType.ManifestTypeCC.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[ManifestType.HlsManifestTypeIframe.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[ManifestType.ManifestTypeApplication.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$com$briridor$common$manifeststream$ManifestType = map;
    }
}
