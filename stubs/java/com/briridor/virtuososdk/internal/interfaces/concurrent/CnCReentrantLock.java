// Stand-in for the Virtuoso download SDK's concurrency helper CnCReentrantLock: a reentrant lock whose conditions wait until a predicate holds for a value.
package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class CnCReentrantLock extends ReentrantLock {

    public interface Predicate {
        boolean complete(Object value);
    }

    public AwaitableCondition newCondition(Predicate predicate) {
        return new AwaitableCondition(newCondition(), predicate);
    }

    public final class AwaitableCondition {
        private final Condition condition;
        private final Predicate predicate;

        AwaitableCondition(Condition condition, Predicate predicate) {
            this.condition = condition;
            this.predicate = predicate;
        }

        /** Waits, holding the lock, until the predicate holds for the value. */
        public void awaitUntil(Object value) throws InterruptedException {
            lock();
            try {
                while (!predicate.complete(value)) {
                    condition.await();
                }
            } finally {
                unlock();
            }
        }

        /** Wakes every waiter to test its predicate again. */
        public void signalAwaitableConditon() {
            lock();
            try {
                condition.signalAll();
            } finally {
                unlock();
            }
        }
    }
}
