package model.factory;

import com.microsoft.appcenter.ingestion.models.json.AbstractLogFactory;

import crash.model.ThrowableModel;

/**
 * Shared singleton; create() builds a new, empty ThrowableModel on every call.
 */
public class ThrowableFactory extends AbstractLogFactory {
    private static final ThrowableFactory INSTANCE = new ThrowableFactory();

    private ThrowableFactory() {
    }

    public static ThrowableFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public ThrowableModel create() {
        return new ThrowableModel();
    }
}
