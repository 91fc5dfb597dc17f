package model.factory;

import java.util.ArrayList;
import java.util.List;

import crash.model.StackFrame;

import com.microsoft.appcenter.ingestion.models.json.ModelFactory;

/**
 * ThreadInfo.read reads its frames through this; every call returns a new list or a new StackFrame.
 */
public class FrameListFactory implements ModelFactory<StackFrame> {
    private static final FrameListFactory INSTANCE = new FrameListFactory();

    private FrameListFactory() {
    }

    public static FrameListFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public List<StackFrame> createList(final int initialCapacity) {
        return new ArrayList<>(initialCapacity);
    }

    @Override
    public StackFrame create() {
        return new StackFrame();
    }
}
