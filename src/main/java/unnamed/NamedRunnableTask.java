/*
 * A named task whose Runnable method returns the task itself. The constructor hands the tag, asset
 * descriptor and table access to NamedRunnable, always with a second argument of 6.
 */
package unnamed;

import com.briridor.virtuososdk.internal.interfaces.concurrent.ICNCRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.INamedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.NamedRunnable;

/**
 * A named task that returns itself as its result.
 */
public class NamedRunnableTask extends NamedRunnable {


    @Override
    public Object Runnable() {
        return getSelf();
    }

    public NamedRunnableTask(String tag, INamedRunnable.AssetDescriptor assetDescriptor, ICNCRunnable tableAccess) {
        super(tag, 6, assetDescriptor, tableAccess);
    }

    public NamedRunnableTask getSelf() {
        return this;
    }
}
