package model.factory;

import java.util.ArrayList;
import java.util.List;

import crash.model.ExceptionModel;

import x1.g_2;

/**
 * Stateless singleton; b returns a new ArrayList sized to initialCapacity and a() a new
 * ExceptionModel on every call.
 */
public class ExceptionListFactory implements g_2<ExceptionModel> {
    private static final ExceptionListFactory INSTANCE = new ExceptionListFactory();

    private ExceptionListFactory() {
    }

    public static ExceptionListFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public List<ExceptionModel> b(final int initialCapacity) {
        return new ArrayList<ExceptionModel>(initialCapacity);
    }

    @Override
    public ExceptionModel a() {
        return new ExceptionModel();
    }
}
