/*
 * Maps ManifestType ordinals to case numbers for branching on map[type.ordinal()]:
 * ManifestTypeAudio gets 1, ManifestTypeCC gets 2 and every other constant stays 0.
 */
package app.hls.playlist;

import com.briridor.common.manifeststream.ManifestType;

public abstract class ManifestAudioSwitchMap {

    public static final int[] $SwitchMap$com$briridor$common$manifeststream$ManifestType;

    static {
        int[] map = new int[ManifestType.values().length];
        // Catching NoSuchFieldError stops class initialization from failing when this constant is
        // absent from the enum at runtime.
        try {
            map[ManifestType.ManifestTypeAudio.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[ManifestType.ManifestTypeCC.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$com$briridor$common$manifeststream$ManifestType = map;
    }
}
