/*
 * Turns a stream of Retrofit responses into a stream of their bodies. Each subscription attaches a
 * BodyObserver to the upstream, which forwards bodies of 2xx responses and turns the first non-2xx
 * response into an HttpException error. After that error, the terminated flag makes the observer
 * drop upstream completion and send any later upstream error to RxJavaPlugins. Downstream
 * therefore sees at most one terminal event from this path.
 */
package unnamed;

import com.jakewharton.retrofit2.adapter.rxjava2.HttpException;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.plugins.RxJavaPlugins;

import retrofit2.Response;

final class BodyObservable<T> extends Observable<T> {
    private final Observable<Response<T>> upstream;

    BodyObservable(Observable<Response<T>> upstream) {
        this.upstream = upstream;
    }

    @Override public void subscribeActual(Observer<? super T> observer) {
        upstream.subscribe(new BodyObserver<T>(observer));
    }

    static class BodyObserver<R> implements Observer<Response<R>> {
        private final Observer<? super R> observer;
        /**
         * Set once a non-successful response has been turned into onError; later terminal signals
         * from upstream are then not forwarded.
         */
        private boolean terminated;

        BodyObserver(Observer<? super R> observer) {
            this.observer = observer;
        }

        @Override public void onSubscribe(Disposable disposable) {
            observer.onSubscribe(disposable);
        }

        @Override public void onNext(Response<R> response) {

            if (response.isSuccessful()) {
                observer.onNext(response.body());
            } else {
                // Set before calling onError so that, even if onError throws, later upstream
                // terminal events are not sent downstream a second time.
                terminated = true;
                Throwable t = new HttpException(response);
                try {
                    observer.onError(t);
                } catch (Throwable inner) {
                    Exceptions.throwIfFatal(inner);
                    RxJavaPlugins.onError(new CompositeException(t, inner));
                }
            }
        }

        @Override public void onComplete() {
            if (!terminated) {
                observer.onComplete();
            }
        }

        @Override public void onError(Throwable throwable) {
            if (!terminated) {
                observer.onError(throwable);
            } else {

                AssertionError assertionError = new AssertionError(
                        "This should never happen! Report as a bug with the full stacktrace.");
                assertionError.initCause(throwable);
                RxJavaPlugins.onError(assertionError);
            }
        }
    }
}
