package model.factory;

import java.util.ArrayList;
import java.util.List;

import crash.model.StackFrame;

import x1.g_2;

/**
 * ThreadInfo.d reads its frames through this; every call returns a new list or a new StackFrame.
 */
public class FrameListFactory implements g_2<StackFrame> {
    private static final FrameListFactory INSTANCE = new FrameListFactory();

    private FrameListFactory() {
    }

    public static FrameListFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public List<StackFrame> b(final int initialCapacity) {
        return new ArrayList<>(initialCapacity);
    }

    @Override
    public StackFrame a() {
        return new StackFrame();
    }
}
