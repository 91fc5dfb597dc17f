package resource.values;

/**
 * Three fixed resource ids, each set once when the class loads.
 */
public final class ResourceIds {
    public static final int resIdPrimary;
    public static final int resIdSecondary;
    public static final int resIdTertiary;

    static {
        resIdPrimary = 2130903084;
        resIdSecondary = 2130903524;
        resIdTertiary = 2130903713;
    }
}
