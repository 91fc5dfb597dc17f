package resource.ids;

/**
 * Holds one fixed layout id, set once when the class loads.
 */
public final class LayoutIds {
    public static final int layoutId;

    static {
        layoutId = 2130903294;
    }
}
