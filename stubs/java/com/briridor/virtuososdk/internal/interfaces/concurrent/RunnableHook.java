// Stand-in for the Virtuoso download SDK's concurrency helper RunnableHook: told when a task starts and ends.
package com.briridor.virtuososdk.internal.interfaces.concurrent;

public interface RunnableHook {
    void onStartRun(Runnable r, Thread t);

    /** True when the hook handled the throwable. */
    boolean onEndRun(Runnable r, Throwable t);

    interface Hookable {
        void setRunnableHook(RunnableHook hook);

        /** Whether the executor must set its hook on this task. */
        boolean requiresHook();
    }
}
