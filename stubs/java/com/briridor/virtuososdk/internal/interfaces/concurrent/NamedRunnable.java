// Stand-in for the Virtuoso download SDK's concurrency helper NamedRunnable: a named task that runs an ICNCRunnable.
package com.briridor.virtuososdk.internal.interfaces.concurrent;

public abstract class NamedRunnable implements INamedRunnable {
    private final String name;
    private final int priority;
    private final AssetDescriptor descriptor;
    private final ICNCRunnable work;

    public NamedRunnable(String name, int priority, AssetDescriptor descriptor, ICNCRunnable work) {
        this.name = name;
        this.priority = priority;
        this.descriptor = descriptor;
        this.work = work;
    }

    @Override
    public String Name() {
        return name;
    }

    public int priority() {
        return priority;
    }

    @Override
    public AssetDescriptor AssetDescriptor() {
        return descriptor;
    }

    @Override
    public void run() {
        if (work != null) {
            work.run();
        }
    }
}
