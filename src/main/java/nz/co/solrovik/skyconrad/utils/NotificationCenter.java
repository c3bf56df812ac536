/*
 * Keeps a process-wide publish/subscribe registry keyed by notification id strings. addObserver
 * stores an entry that pairs a weak reference to an observer token with a callback.
 * postNotification runs the callback of every entry whose observer is still reachable, and the
 * removeObserver variants drop entries. Every method is static and synchronized on the class, so
 * callbacks run on the posting thread while that lock is held.
 */
package nz.co.solrovik.skyconrad.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * This class implements the distributed notification central pattern.
 * Observers are held through weak references.
 */
public class NotificationCenter {

    /**
     * Maps each id to its entries in registration order. Keys are never removed, even when their
     * list becomes empty.
     */
    private static HashMap<String, ArrayList<ObserverEntry>> observers = new HashMap<String, ArrayList<ObserverEntry>>();

    /**
     * Null arguments throw inside the try and are swallowed, so invalid registrations are silently
     * ignored. Registering the same observer twice adds two entries, and its callback then runs
     * twice per post. Only the observer is held weakly; a callback that captures the observer
     * keeps it reachable.
     */
    public static synchronized void addObserver(NotificationCenterObserver observer, String notificationId, MethodToRun method) {
        try {
            if (observer == null)
                throw new NullPointerException();
            if (notificationId == null)
                throw new NullPointerException();
            if (method == null)
                throw new NullPointerException();

            // Create a reference to the observer.
            WeakReference<NotificationCenterObserver> observerRef = new WeakReference<NotificationCenterObserver>(observer);
            ArrayList<ObserverEntry> observerQueue;
            if (!(observers.containsKey(notificationId)))
                observerQueue = new ArrayList<ObserverEntry>();
            else
                observerQueue = observers.get(notificationId);
            // The entry is added to the list before a new list is put into the map just below.
            observerQueue.add(new ObserverEntry(observerRef, method));

            // If this is a new notification being observed, add it to the HashMap.
            if (!(observers.containsKey(notificationId)))
                observers.put(notificationId, observerQueue);
        } catch (Exception e) {
        }
    }

    /**
     * A null id throws to the caller, because there is no catch here.
     */
    public static synchronized void postNotification(String notificationId, Object params) {
        if (notificationId == null)
            throw new NullPointerException();

        Set<String> keys = observers.keySet();
        // Entries are copied first, so a callback that registers or removes observers on this same
        // thread does not change the list being iterated.
        ArrayList<ObserverEntry> observersToNotify = new ArrayList<ObserverEntry>();

        for (String key : keys) {
            if (key.equals(notificationId)) {
                observersToNotify.addAll(observers.get(key));
            }
        }

        for (ObserverEntry entry : observersToNotify) {
            NotificationCenterObserver observer = entry.observerRef.get();
            // Entries whose observer has been collected are skipped but stay in the list.
            if (observer != null)
                entry.method.run(notificationId, params);
        }
    }

    public static synchronized void removeObserver(NotificationCenterObserver observer, String notificationId){
        try {
            if (observer == null)
                throw new NullPointerException();
            if (notificationId == null)
                throw new NullPointerException();

            // The weak reference to the argument always resolves during this call, because the
            // argument is strongly held. Matching uses equals.
            WeakReference<NotificationCenterObserver> observerRef = new WeakReference<NotificationCenterObserver>(observer);
            Set<String> keys = observers.keySet();
            ArrayList<ObserverEntry> targetEntries;
            ObserverEntry targetEntry = null;

            for (String key : keys) {
                if (key.equals(notificationId)) {
                    targetEntries = observers.get(key);
                    for (ObserverEntry entry : targetEntries) {
                        NotificationCenterObserver entryObserver = entry.observerRef.get();
                        NotificationCenterObserver targetObserver = observerRef.get();
                        if(entryObserver != null && targetObserver != null) {
                            if (entryObserver.equals(targetObserver)) {
                                // Only the first matching entry is removed, so duplicate
                                // registrations need one call each.
                                targetEntry = entry;
                                break;
                            }
                        }
                    }
                    if (targetEntry != null)
                        targetEntries.remove(targetEntry);
                    // The search stops after the matching id.
                    break;
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Scans every id's list for entries matching the observer.
     */
    public static synchronized void removeObserver(NotificationCenterObserver observer){
        try {
            if (observer == null)
                throw new NullPointerException();

            WeakReference<NotificationCenterObserver> observerRef = new WeakReference<NotificationCenterObserver>(observer);
            Collection<ArrayList<ObserverEntry>> values = observers.values();
            ObserverEntry targetEntry = null;

            for (ArrayList<ObserverEntry> targetEntries : values) {
                for (ObserverEntry entry : targetEntries) {
                    NotificationCenterObserver entryObserver = entry.observerRef.get();
                    NotificationCenterObserver targetObserver = observerRef.get();
                    if (entryObserver != null && targetObserver != null) {
                        if (entryObserver.equals(targetObserver)) {
                            targetEntry = entry;
                            break;
                        }
                    }
                }
                if (targetEntry != null)
                    targetEntries.remove(targetEntry);
            }
        }catch (Exception e) {
        }
    }

    /**
     * A marker type with no methods. Entries are matched against it with equals.
     */
    public interface NotificationCenterObserver {
    }

    /**
     * Receives the posted id and the payload object, which may be null.
     */
    public interface MethodToRun {
        public void run(String notificationId, Object params);
    }

    /**
     * An entry pairs a weakly held observer with a strongly held callback.
     */
    static final class ObserverEntry {
        WeakReference<NotificationCenterObserver> observerRef;
        MethodToRun method;

        ObserverEntry(WeakReference<NotificationCenterObserver> observerRef, MethodToRun method) {
            this.observerRef = observerRef;
            this.method = method;
        }
    }

}
