package config;

/**
 * Static settings shared process-wide; -1 marks an offset as not set.
 */
public abstract class Defaults {
    public static String label;
    public static long startOffset = -1L;
    public static long endOffset = -1L;
}
