/*
 * Three callback shapes: a no-argument action, a one-argument consumer, and a one-argument
 * function.
 */
package nz.co.solrovik.skyconrad.skyepg.epgGrid;

public interface Callback {
    interface Action {
        void Do();
    }

    interface In<U> {
        void Do(U arg);
    }

    interface InOut<T, U> {
        T Do(U arg);
    }
}
