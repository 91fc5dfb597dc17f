package resource.ids;

/**
 * Holds one fixed string id, set once when the class loads.
 */
public final class StringIds {
    public static final int stringId;

    static {
        stringId = 2131755755;
    }
}
