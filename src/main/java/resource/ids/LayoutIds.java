package resource.ids;

/**
 * Holds one fixed layout id.
 */
public final class LayoutIds {
    public static final int layoutId = 2130903294;
}
