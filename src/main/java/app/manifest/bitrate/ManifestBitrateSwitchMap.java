/*
 * Maps ManifestType ordinals to case numbers for branching on map[type.ordinal()]:
 * ManifestTypeBitrate gets 1, others stay 0, and a constant missing at runtime is skipped.
 */
package app.manifest.bitrate;

import com.briridor.common.manifeststream.ManifestType;

public abstract class ManifestBitrateSwitchMap {

    public static final int[] $SwitchMap$com$briridor$common$manifeststream$ManifestType;

    static {
        int[] map = new int[ManifestType.values().length];
        try {
            map[ManifestType.ManifestTypeBitrate.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$com$briridor$common$manifeststream$ManifestType = map;
    }
}
