package model.factory;

import crash.model.ThrowableModel;

/**
 * Shared singleton; a() builds a new, empty ThrowableModel on every call.
 */
public class ThrowableFactory extends x1.a_2 {
    private static final ThrowableFactory INSTANCE = new ThrowableFactory();

    private ThrowableFactory() {
    }

    public static ThrowableFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public ThrowableModel a() {
        return new ThrowableModel();
    }
}
