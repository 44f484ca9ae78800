/*
 * Builds two ordinal-to-case-number tables for branching on table[value.ordinal()]: ManifestType
 * maps ManifestTypeBitrate to 1, ManifestTypeAudio to 2 and ManifestTypeCC to 3, and the
 * error-code enum maps MANIFEST_PARSING_FAILURE to 1, SUB_MANIFEST_PARSING_FAILURE to 2,
 * NETWORK_ERROR to 3 and PLAYBACK_FAILURE to 4. Unlisted constants keep 0. Each assignment has its
 * own try block, so a constant absent from its enum at runtime leaves only its slot at 0 instead
 * of failing static initialization.
 */
package braneria.manifest;

import com.briridor.common.data.events.errorcategories.BraneRiaErrorCategory;
import com.briridor.common.manifeststream.ManifestType;

public abstract class BraneRiaSwitchMap {

    public static final int[] $SwitchMap$com$briridor$common$manifeststream$ManifestType;

    public static final int[] $SwitchMap$com$briridor$common$data$events$errorcategories$BraneRiaErrorCategory$BraneRiaErrorCode;

    static {
        int[] manifestMap = new int[ManifestType.values().length];
        try {
            manifestMap[ManifestType.ManifestTypeBitrate.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            manifestMap[ManifestType.ManifestTypeAudio.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            manifestMap[ManifestType.ManifestTypeCC.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$com$briridor$common$manifeststream$ManifestType = manifestMap;

        // Sizing from the enum's runtime values keeps every ordinal in range.
        int[] errorCodeMap = new int[BraneRiaErrorCategory.BraneRiaErrorCode.values().length];
        try {
            errorCodeMap[BraneRiaErrorCategory.BraneRiaErrorCode.MANIFEST_PARSING_FAILURE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            errorCodeMap[BraneRiaErrorCategory.BraneRiaErrorCode.SUB_MANIFEST_PARSING_FAILURE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            errorCodeMap[BraneRiaErrorCategory.BraneRiaErrorCode.NETWORK_ERROR.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            errorCodeMap[BraneRiaErrorCategory.BraneRiaErrorCode.PLAYBACK_FAILURE.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$com$briridor$common$data$events$errorcategories$BraneRiaErrorCategory$BraneRiaErrorCode = errorCodeMap;
    }
}
