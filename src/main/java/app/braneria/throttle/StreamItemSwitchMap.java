/*
 * Maps StreamItemType ordinals to case numbers 1 to 5 in the order MainManifest, SubManifest,
 * Segment, EncryptionSegment, DASHRepresentation; any other type stays 0.
 */
package app.braneria.throttle;

import com.briridor.common.manifeststream.StreamItemType;

public abstract class StreamItemSwitchMap {
    public static final int[] $SwitchMap$com$briridor$common$manifeststream$StreamItemType;

    static {
        int[] mapping = new int[StreamItemType.values().length];
        // Each entry is guarded separately, so a constant absent at run time leaves only that
        // entry at 0 instead of failing class loading.
        try {
            mapping[StreamItemType.MainManifest.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[StreamItemType.SubManifest.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[StreamItemType.Segment.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[StreamItemType.EncryptionSegment.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[StreamItemType.DASHRepresentation.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$briridor$common$manifeststream$StreamItemType = mapping;
    }
}
