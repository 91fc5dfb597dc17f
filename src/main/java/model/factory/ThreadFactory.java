package model.factory;

import java.util.ArrayList;
import java.util.List;

import crash.model.ThreadInfo;

import x1.g_2;

/**
 * Stateless singleton; every call returns a new list or a new ThreadInfo.
 */
public class ThreadFactory implements g_2<ThreadInfo> {
    private static final ThreadFactory INSTANCE = new ThreadFactory();

    private ThreadFactory() {
    }

    public static ThreadFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public List<ThreadInfo> b(final int initialCapacity) {
        return new ArrayList<ThreadInfo>(initialCapacity);
    }

    @Override
    public ThreadInfo a() {
        return new ThreadInfo();
    }
}
