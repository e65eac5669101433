/*
 * Thread pool that runs tasks for a BoxStore and releases the store's per-thread resources after
 * each task. Its threads come from a factory that names them per pool and sets normal priority and
 * non-daemon status.
 */
package unnamed;

import io.objectbox.BoxStore;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ObjectBoxExecutor extends ThreadPoolExecutor {

    private final BoxStore store;

    public ObjectBoxExecutor(BoxStore store) {
        // No core threads, no practical maximum and a SynchronousQueue: each submission goes to an
        // idle thread or starts a new one, and idle threads end after 20 seconds.
        super(0, Integer.MAX_VALUE, 20, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ObjectBoxThreadFactory());
        this.store = store;
    }

    @Override
    protected void afterExecute(Runnable runnable, Throwable throwable) {
        super.afterExecute(runnable, throwable);
        // Runs on the worker thread after every task, including one that threw, so store resources
        // the task opened on this thread are released before the thread is reused.
        store.closeThreadResources();
    }

    static class ObjectBoxThreadFactory implements ThreadFactory {

        private static final AtomicInteger poolCounter = new AtomicInteger();

        /**
         * Each factory takes the next pool number, e.g. the second factory names its threads
         * ObjectBox-2-Thread-1, ObjectBox-2-Thread-2 and so on.
         */
        private final String namePrefix = "ObjectBox-" + poolCounter.incrementAndGet() + "-Thread-";

        private final AtomicInteger threadCounter = new AtomicInteger();

        private final ThreadGroup threadGroup;

        ObjectBoxThreadFactory(){
            SecurityManager securityManager = System.getSecurityManager();
            // Uses the security manager's thread group when one is installed, otherwise the
            // creating thread's group.
            threadGroup = securityManager != null ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup();
        }

        @Override
        public Thread newThread(Runnable runnable) {
            String threadName = namePrefix + threadCounter.incrementAndGet();
            Thread thread = new Thread(threadGroup, runnable, threadName);
            // New threads inherit the creator's priority and daemon flag, so both are reset here.
            if (thread.getPriority() != Thread.NORM_PRIORITY) {
                thread.setPriority(Thread.NORM_PRIORITY);
            }
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }
            return thread;
        }
    }
}
