// Stand-in for the Virtuoso download SDK's concurrency helper IDependancyRunnable: a task known by an identifier that others may wait on.
package com.briridor.virtuososdk.internal.interfaces.concurrent;

public interface IDependancyRunnable extends Runnable {
    Object TaskIdentifier();
}
