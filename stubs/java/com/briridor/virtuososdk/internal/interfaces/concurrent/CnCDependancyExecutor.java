// Stand-in for the Virtuoso download SDK's concurrency helper CnCDependancyExecutor: a pool of tasks known by
// identifiers, whose hook holds a task until the tasks it depends on are done, and which tells a
// task's completion handler when it has run.
package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class CnCDependancyExecutor extends CnCThreadPoolExecutor {

    public interface ITaskExecutionCompleteHandler {
        <T, E> void onCompleted(T task, E previous);
    }

    /** A runnable with an identifier, the identifiers it is followed by, and a completion handler. */
    public abstract static class DependantRunnable implements IDependancyRunnable, INamedRunnable, RunnableHook.Hookable {
        private final int priority;
        private final ITaskExecutionCompleteHandler handler;
        private final Object identifier;
        private final Object[] dependencies;

        public DependantRunnable(int priority, ITaskExecutionCompleteHandler handler, Object identifier, Object[] dependencies) {
            this.priority = priority;
            this.handler = handler;
            this.identifier = identifier;
            this.dependencies = dependencies;
        }

        @Override
        public Object TaskIdentifier() {
            return identifier;
        }

        public Object[] dependencies() {
            return dependencies;
        }

        public int getPriority() {
            return priority;
        }

        ITaskExecutionCompleteHandler handler() {
            return handler;
        }

        @Override
        public boolean requiresHook() {
            return false;
        }

        @Override
        public String toString() {
            return "DependantRunnable{priority=" + priority + ", id=" + identifier + "}";
        }
    }

    /** The queued form of a submitted runnable. */
    public static class DependantTask extends FutureTask<Object> implements IDependancyRunnable {
        private final Runnable runnable;
        private final long placement;

        DependantTask(Runnable runnable, long placement) {
            super(runnable, null);
            this.runnable = runnable;
            this.placement = placement;
        }

        /** The submitted runnable. */
        public Runnable Runnable() {
            return runnable;
        }

        @Override
        public Object TaskIdentifier() {
            return runnable instanceof IDependancyRunnable ? ((IDependancyRunnable) runnable).TaskIdentifier() : null;
        }

        public long placement() {
            return placement;
        }

        @Override
        public String toString() {
            return "DependantTask#" + placement + "{" + runnable + "}";
        }
    }

    private final AtomicLong placement = new AtomicLong();

    @SuppressWarnings("unchecked")
    public CnCDependancyExecutor(int core, int max, ThreadFactory factory, OrderedBlockingDeque queue) {
        super(core, max, factory, (BlockingQueue<Runnable>) queue);
    }

    /** Numbers the following submissions from zero again. */
    public void ResetPlacementTracker() {
        placement.set(0);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        @SuppressWarnings("unchecked")
        RunnableFuture<T> task = (RunnableFuture<T>) new DependantTask(runnable, placement.getAndIncrement());
        return task;
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        if (r instanceof DependantTask && !((DependantTask) r).isCancelled()) {
            Runnable runnable = ((DependantTask) r).Runnable();
            if (runnable instanceof DependantRunnable && ((DependantRunnable) runnable).handler() != null) {
                ((DependantRunnable) runnable).handler().onCompleted(runnable, null);
            }
        }
    }
}
