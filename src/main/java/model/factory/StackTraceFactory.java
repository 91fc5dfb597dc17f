package model.factory;

import crash.model.StackTrace;

/**
 * Shared singleton; a() builds a new, empty StackTrace on every call.
 */
public class StackTraceFactory extends x1.a_2 {
    private static final StackTraceFactory INSTANCE = new StackTraceFactory();

    private StackTraceFactory() {
    }

    public static StackTraceFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public StackTrace a() {
        return new StackTrace();
    }
}
