package resource.ids;

/**
 * Holds one fixed string id.
 */
public final class StringIds {
    public static final int stringId = 2131755755;
}
