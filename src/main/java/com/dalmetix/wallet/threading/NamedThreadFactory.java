/*
 * Builds ThreadFactory instances whose threads all share one name and one daemon flag, and run
 * their task at Android background priority through PriorityThread.
 */
package com.dalmetix.wallet.threading;

import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory {

    public static ThreadFactory createThreadFactory(final String name, final boolean daemon) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread result = new PriorityThread(runnable, name);
                result.setDaemon(daemon);
                return result;
            }
        };
    }
}
