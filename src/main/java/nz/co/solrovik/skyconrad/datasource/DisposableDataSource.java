/*
 * Base class that collects RxJava subscriptions and disposes all of them when the given lifecycle
 * reaches ON_DESTROY. Subclasses pass each Disposable to disposeOnDestroy as they subscribe.
 */
package nz.co.solrovik.skyconrad.datasource;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class DisposableDataSource {

  private ArrayList<Disposable> disposables = new ArrayList<>();

  public DisposableDataSource(Lifecycle lifecycle) {

    // for disposing of subscription
    lifecycle.addObserver(new LifecycleObserver() {
              @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
              void onDestroy() {
                for (Disposable disposable : disposables) {
                  disposable.dispose();
                }
              }
            });
    }

    public void disposeOnDestroy(Disposable disposable) {
      // Entries are kept until destroy, even after their subscription has completed.
      disposables.add(disposable);
    }


}
