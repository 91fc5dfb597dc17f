/*
 * Singleton ModelFactory that JSON array readers use to build ThreadInfo lists: createList returns
 * a new ArrayList with the requested initial capacity, and create returns a new, empty ThreadInfo
 * on each call.
 */
package model.factory;

import java.util.ArrayList;
import java.util.List;

import crash.model.ThreadInfo;

import com.microsoft.appcenter.ingestion.models.json.ModelFactory;

public class ThreadFactory implements ModelFactory<ThreadInfo> {
    private static final ThreadFactory INSTANCE = new ThreadFactory();

    private ThreadFactory() {
    }

    public static ThreadFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public List<ThreadInfo> createList(final int initialCapacity) {
        return new ArrayList<ThreadInfo>(initialCapacity);
    }

    @Override
    public ThreadInfo create() {
        return new ThreadInfo();
    }
}
