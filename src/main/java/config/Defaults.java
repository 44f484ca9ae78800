package config;

/**
 * Static settings shared process-wide; -1 marks a value as not set.
 */
public abstract class Defaults {
    public static String label;
    public static long lastQueryTime = -1L;
    public static long availableBytes = -1L;
}
