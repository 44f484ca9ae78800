/*
 * Maps each ConnectionPolicy ordinal to a switch case number; KEEP_OPEN gets 1 and every other
 * policy stays 0.
 */
package app.braneria.throttle;

public abstract class ModeSwitchMap {
    public static final int[] $SwitchMap$proxy$Mode;

    static {
        int[] mapping = new int[ConnectionPolicy.values().length];
        try {
            mapping[ConnectionPolicy.KEEP_OPEN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$proxy$Mode = mapping;
    }
}
