/*
 * Process-wide holder of three lazily created thread pools: one for HTTP calls, one for general
 * work and one for strictly sequential work. The getters and shutdownAll share the pool fields
 * under the instance lock. shutdownAll stops each pool and clears its field, so the next getter
 * call builds a new pool. Every pool thread is a daemon thread at background priority.
 */
package com.dalmetix.wallet.threading;

import com.dalmetix.wallet.util.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {

    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    private static final ThreadPoolManager instance = new ThreadPoolManager();

    private HttpExecutor httpExecutor;
    private WorkExecutor workExecutor;
    private SingleWorkExecutor singleWorkExecutor;

    public static ThreadPoolManager getInstance() {
        return instance;
    }

    public synchronized ExecutorService getHttpExecutor() {
        if (httpExecutor == null) {
            httpExecutor = new HttpExecutor();
        }
        return httpExecutor;
    }

    public synchronized ExecutorService getSingleWorkExecutor() {
        if (singleWorkExecutor == null) {
            singleWorkExecutor = new SingleWorkExecutor();
        }
        return singleWorkExecutor;
    }

    public synchronized ExecutorService getWorkExecutor() {
        if (workExecutor == null) {
            workExecutor = new WorkExecutor();
        }
        return workExecutor;
    }

    /**
     * shutdown() lets queued tasks finish but turns away new ones. A caller still holding an old
     * pool reference has its new tasks rejected under the default handler, while the getters hand
     * out fresh pools.
     */
    public synchronized void shutdownAll() {
        LogUtils.setTag("ThreadPoolManager");
        LogUtils.debug("finish()");
        if (httpExecutor != null) {
            LogUtils.setTag("ThreadPoolManager");
            LogUtils.debug("proHttpExecutorService.shutdown()");
            httpExecutor.shutdown();
            httpExecutor = null;
        }

        if (singleWorkExecutor != null) {
            LogUtils.setTag("ThreadPoolManager");
            LogUtils.debug("ProSingleWorkExecutorServiece.shutdown()");
            singleWorkExecutor.shutdown();
            singleWorkExecutor = null;
        }

        if (workExecutor != null) {
            LogUtils.setTag("ThreadPoolManager");
            LogUtils.debug("ProWorkExecutorService.shutdown()");
            workExecutor.shutdown();
            workExecutor = null;
        }
    }

    class SingleWorkExecutor extends ThreadPoolExecutor {

        SingleWorkExecutor() {
            // With zero core threads, a maximum of one and an unbounded queue, tasks run one at a
            // time in submission order. The single thread exits after 60 ms idle and is recreated
            // for the next task.
            super(0, 1, 60L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue(),
                    NamedThreadFactory.createThreadFactory("ProSingleWork Dispatcher", true));
        }

    }

    public class WorkExecutor extends ThreadPoolExecutor {
        private static final int POOL_SIZE = 3;

        WorkExecutor() {
            // Core and maximum are both 3 and the queue is unbounded, so up to three tasks run at
            // once and the rest wait. The zero keep-alive has no effect on core threads.
            super(POOL_SIZE, POOL_SIZE, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue(),
                    NamedThreadFactory.createThreadFactory("ProWork Dispatcher", true));
        }
    }

    class HttpExecutor extends ThreadPoolExecutor {
        private static final int POOL_SIZE = 3;

        HttpExecutor() {
            // Sized like WorkExecutor but a separate pool, so HTTP tasks never wait in the work
            // pool's queue.
            super(POOL_SIZE, POOL_SIZE, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue(),
                    NamedThreadFactory.createThreadFactory("ProHttp Dispatcher", true));
        }
    }
}
