// Stand-in for the Virtuoso download SDK's concurrency helper RunnableProvider: wraps work as a named task.
package com.briridor.virtuososdk.internal.interfaces.concurrent;

public final class RunnableProvider {
    private RunnableProvider() {
    }

    public static Runnable get(int priority, String name, Object assetDescriptor, ICNCRunnable work) {
        return new NamedRunnable(name, priority, (INamedRunnable.AssetDescriptor) assetDescriptor, work) {
            @Override
            public Object Runnable() {
                return this;
            }
        };
    }
}
