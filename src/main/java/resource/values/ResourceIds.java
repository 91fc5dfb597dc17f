/*
 * Exposes three int constants that callers read directly; nothing here computes or changes them.
 */
package resource.values;

/**
 * Three fixed resource ids.
 */
public final class ResourceIds {
    public static final int resIdPrimary = 2130903084;
    public static final int resIdSecondary = 2130903524;
    public static final int resIdTertiary = 2130903713;
}
