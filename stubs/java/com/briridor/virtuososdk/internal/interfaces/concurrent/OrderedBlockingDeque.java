// Stand-in for the Virtuoso download SDK's concurrency helper OrderedBlockingDeque: the executor's work queue, with conditional draining and in-place
// replacement of queued tasks.
package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;

public class OrderedBlockingDeque<E> extends LinkedBlockingDeque<E> {

    /** Moves the elements the filter answers Boolean.TRUE for into the collection; returns how many. */
    @SuppressWarnings("unchecked")
    public synchronized int drainToConditonally(Collection c, Filter filter) {
        int n = 0;
        for (Iterator<E> it = iterator(); it.hasNext(); ) {
            E e = it.next();
            if (Boolean.TRUE.equals(filter.apply(e))) {
                it.remove();
                c.add(e);
                n++;
            }
        }
        return n;
    }

    /**
     * Replaces each still-queued element for which the filter gives a replacement (non-null); the
     * replacement goes to the head of the queue. Returns true if one was replaced.
     */
    @SuppressWarnings("unchecked")
    public synchronized boolean replace(E from, Filter filter) {
        boolean replaced = false;
        for (E e : new ArrayList<>(this)) {
            Object r = filter.apply(e);
            if (r != null && remove(e)) {
                offerFirst((E) r);
                replaced = true;
            }
        }
        return replaced;
    }
}
