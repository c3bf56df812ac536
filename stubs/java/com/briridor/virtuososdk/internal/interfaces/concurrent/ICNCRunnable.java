// Stand-in for the Virtuoso download SDK's concurrency helper ICNCRunnable: the work of a named task.
package com.briridor.virtuososdk.internal.interfaces.concurrent;

public interface ICNCRunnable extends Runnable {
}
