package model.factory;

import com.microsoft.appcenter.ingestion.models.json.AbstractLogFactory;

import crash.model.StackTrace;

/**
 * Shared singleton; create() builds a new, empty StackTrace on every call.
 */
public class StackTraceFactory extends AbstractLogFactory {
    private static final StackTraceFactory INSTANCE = new StackTraceFactory();

    private StackTraceFactory() {
    }

    public static StackTraceFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public StackTrace create() {
        return new StackTrace();
    }
}
