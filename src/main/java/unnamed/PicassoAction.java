/*
 * Base for a Picasso image load that holds the request, policies, error fallback, cache key and
 * tag, while holding its target only weakly. Subclasses decide what complete and error do with a
 * bitmap or failure. cancel only raises a flag that callers check through isCancelled. The weak
 * target is registered on the Picasso reference queue, and the queued ActionReference leads back
 * to its action.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public abstract class PicassoAction<T> {
    public final Picasso picasso;
    public final Request request;
    final WeakReference<T> targetRef;
    final boolean noFade;
    public final int memoryPolicy;
    final int networkPolicy;
    final int errorResId;
    final Drawable errorDrawable;
    final String key;
    final Object tag;

    /**
     * Set once by cancel and never cleared here.
     */
    boolean cancelled;
    boolean complete;

    PicassoAction(Picasso picasso, T target, Request request, int memoryPolicy, int networkPolicy,
                  int errorResId, Drawable errorDrawable, String key, Object tag, boolean noFade) {
        this.picasso = picasso;
        this.request = request;
        // A null target gives a null targetRef, so getTarget then returns null. The weak reference
        // lets the target be collected while the action is pending.
        this.targetRef = target == null ? null : new ActionReference<>(this, target, picasso.referenceQueue);
        this.memoryPolicy = memoryPolicy;
        this.networkPolicy = networkPolicy;
        this.noFade = noFade;
        this.errorResId = errorResId;
        this.errorDrawable = errorDrawable;
        this.key = key;
        // With no tag supplied the action is its own tag, so getTag never returns null.
        this.tag = tag != null ? tag : this;
    }

    /** Attempts to complete the action with the specified result. */
    public abstract void complete(Bitmap result, Picasso.LoadedFrom from);

    /** Attempts to complete the action with an error. */
    public abstract void error(Exception e);

    /** Cancels this action from being completed. */
    public void cancel() {
        cancelled = true;
    }

    Request getRequest() {
        return request;
    }

    public T getTarget() {
        // Returns null when there was no target or the target has been collected.
        return targetRef == null ? null : targetRef.get();
    }

    public String getKey() {
        return key;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isComplete() {
        return complete;
    }

    int getMemoryPolicy() {
        return memoryPolicy;
    }

    int getNetworkPolicy() {
        return networkPolicy;
    }

    public Picasso getPicasso() {
        return picasso;
    }

    Picasso.Priority getPriority() {
        return request.priority;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Keeps a strong link to its action so that whoever drains the reference queue can tell which
     * action lost its target.
     */
    public static class ActionReference<M> extends WeakReference<M> {
        public final PicassoAction action;

        ActionReference(PicassoAction a, M r, ReferenceQueue<? super M> q) {
            super(r, q);
            action = a;
        }
    }
}
