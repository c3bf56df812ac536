// Stand-in for the Virtuoso download SDK's concurrency helper CnCThreadPoolExecutor: a thread pool whose Hook may
// refuse a submission, hold a task until it may run, and follow each task's run.
package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CnCThreadPoolExecutor extends ThreadPoolExecutor {

    public interface Hook extends RunnableHook {
        /** Whether the runnable goes to the pool at all. */
        boolean shouldSubmit(Runnable r);

        void onSubmitted(Runnable r, Future<?> future);

        void onBeforeExecute(Thread t, Runnable r);

        /** May wait; false cancels the task. */
        boolean allowExecution(Runnable r);

        void onAfterExecute(Runnable r, Throwable t);
    }

    protected volatile Hook hook;

    public CnCThreadPoolExecutor(int core, int max, ThreadFactory factory) {
        this(core, max, factory, new LinkedBlockingQueue<Runnable>());
    }

    protected CnCThreadPoolExecutor(int core, int max, ThreadFactory factory, BlockingQueue<Runnable> queue) {
        super(core, max, 30, TimeUnit.SECONDS, queue, factory);
    }

    public void setHook(Hook hook) {
        this.hook = hook;
    }

    @Override
    public Future<?> submit(Runnable task) {
        Hook h = hook;
        if (h != null && !h.shouldSubmit(task)) {
            return null;
        }
        if (h != null && task instanceof RunnableHook.Hookable && ((RunnableHook.Hookable) task).requiresHook()) {
            ((RunnableHook.Hookable) task).setRunnableHook(h);
        }
        Future<?> future = super.submit(task);
        if (h != null) {
            h.onSubmitted(task, future);
        }
        return future;
    }

    /** A task that takes the queued task's place and runs the given runnable. */
    public FutureTask createReplacementTask(FutureTask queued, Runnable replacement) {
        return (FutureTask) newTaskFor(replacement, null);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        Hook h = hook;
        if (h != null) {
            h.onBeforeExecute(t, r);
            if (!h.allowExecution(r) && r instanceof FutureTask) {
                ((FutureTask<?>) r).cancel(false);
            }
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        Hook h = hook;
        if (h != null) {
            h.onAfterExecute(r, t);
        }
    }
}
