package model.factory;

import java.util.ArrayList;
import java.util.List;

import crash.model.ExceptionModel;

import com.microsoft.appcenter.ingestion.models.json.ModelFactory;

/**
 * Stateless singleton; createList returns a new ArrayList sized to initialCapacity and create()
 * a new ExceptionModel on every call.
 */
public class ExceptionListFactory implements ModelFactory<ExceptionModel> {
    private static final ExceptionListFactory INSTANCE = new ExceptionListFactory();

    private ExceptionListFactory() {
    }

    public static ExceptionListFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public List<ExceptionModel> createList(final int initialCapacity) {
        return new ArrayList<ExceptionModel>(initialCapacity);
    }

    @Override
    public ExceptionModel create() {
        return new ExceptionModel();
    }
}
