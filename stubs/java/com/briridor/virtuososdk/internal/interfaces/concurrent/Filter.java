// Stand-in for the Virtuoso download SDK's concurrency helper Filter: a function over queued elements.
package com.briridor.virtuososdk.internal.interfaces.concurrent;

public interface Filter {
    Object apply(Object o);
}
