package app.braneria.throttle;

public abstract class ModeSwitchMap {
    public static final int[] $SwitchMap$proxy$Mode;

    static {
        // Ordinals absent from the map stay 0, which matches no case.
        int[] mapping = new int[Mode.values().length];
        try {
            mapping[Mode.KEEP_OPEN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$proxy$Mode = mapping;
    }
}
