/*
 * Routes named notifications to the observers registered for that name, keeping them in a per-name
 * list of weak references so a registered observer can still be garbage collected. The enum's
 * single constant owns the map, which the static block creates once the constant exists, and every
 * public method synchronizes on that constant, so registration, removal and posting run one at a
 * time. Observers are called synchronously on the posting thread while the lock is held, so a
 * callback may add or remove observers on that same thread, but other threads wait until posting
 * finishes.
 */
package nz.co.solrovik.skyconrad.skyepg.utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public enum SmudgeAndroidNotificationCenter {
    INSTANCE;

    private HashMap<String, ArrayList<WeakReference<NotificationCenterObserver>>> observerArrays;

    static {
        INSTANCE.setup();
    }

    private synchronized void setup() {
        observerArrays = new HashMap<>();
    }

    /**
     * Registering the same observer twice for one name stores two entries, and it is then notified
     * twice per post; a name's list is created on its first registration.
     */
    public synchronized void addObserver(NotificationCenterObserver observer, String notificationForName) {
        if(observer == null) { throw new NullPointerException(); }
        if(notificationForName == null) { throw new NullPointerException(); }

        WeakReference<NotificationCenterObserver> toAdd = new WeakReference<>(observer);
        ArrayList<WeakReference<NotificationCenterObserver>> currentList;
        currentList = observerArrays.get(notificationForName);

        if(currentList == null) {
            currentList = new ArrayList<WeakReference<NotificationCenterObserver>>();
        }

        currentList.add(toAdd);
        observerArrays.put(notificationForName, currentList);
    }

    public void removeObserver(NotificationCenterObserver observer, String notificationForName) {
        synchronized(this) {
            if(observer == null) {
                throw new NullPointerException();
            }
            if(notificationForName == null) {
                throw new NullPointerException();
            }

            WeakReference<NotificationCenterObserver> toRemove = new WeakReference<>(observer);

            Set<String> keys = observerArrays.keySet();
            boolean proceed = false;
            // The scan amounts to a key lookup; an unknown name returns without any change.
            for(String name : keys) {
                if(name.equals(notificationForName)) {
                    proceed = true;
                    break;
                }
            }

            if(!proceed) {
                // nothing registered under this name
                return;
            }

            ArrayList<WeakReference<NotificationCenterObserver>> currentList = observerArrays.get(notificationForName);

            WeakReference<NotificationCenterObserver> matchFound = null;
            Iterator<WeakReference<NotificationCenterObserver>> it = currentList.iterator();
            while(it.hasNext()) {
                WeakReference<NotificationCenterObserver> current = it.next();
                NotificationCenterObserver currentObserver = current.get();
                NotificationCenterObserver weakObserver = toRemove.get();

                if((currentObserver != null) && (weakObserver != null)) {
                    if(currentObserver.equals(weakObserver)) {
                        matchFound = current;
                        break;
                    }
                }
            }

            // Only the first matching entry is removed, so an observer registered twice under one
            // name needs two calls. Entries whose observer was collected are skipped and stay in
            // the list.
            if(matchFound != null) {
                currentList.remove(matchFound);
            }
        }
    }

    /**
     * Removes at most one matching entry from every name's list, and leaves emptied lists in the
     * map.
     */
    public synchronized void removeObserver(NotificationCenterObserver observer) {
        if(observer == null) { throw new NullPointerException(); }

        WeakReference<NotificationCenterObserver> toRemove = new WeakReference<>(observer);

        Collection<ArrayList<WeakReference<NotificationCenterObserver>>> lists = observerArrays.values();
        for(ArrayList<WeakReference<NotificationCenterObserver>> currentList : lists) {
            WeakReference<NotificationCenterObserver> matchFound = null;
            Iterator<WeakReference<NotificationCenterObserver>> it = currentList.iterator();

            while(it.hasNext()) {
                WeakReference<NotificationCenterObserver> current = it.next();
                NotificationCenterObserver currentObserver = current.get();
                NotificationCenterObserver weakObserver = toRemove.get();

                if((currentObserver != null) && (weakObserver != null)) {
                    if(currentObserver.equals(weakObserver)) {
                        matchFound = current;
                        break;
                    }
                }
            }

            if(matchFound != null) {
                currentList.remove(matchFound);
            }
        }
    }

    public synchronized void postNotification(String notification, Object userData) {
        if(notification == null) { throw new NullPointerException(); }

        Set<String> keys = observerArrays.keySet();
        // Copying the registrations first lets a callback add or remove observers without changing
        // the list being iterated, which would otherwise throw ConcurrentModificationException.
        ArrayList<WeakReference<NotificationCenterObserver>> unifiedList = new ArrayList<>();
        for(String name : keys) {
            if(name.equals(notification)) {
                unifiedList.addAll(observerArrays.get(name));
            }
        }

        // notify every observer that is still alive
        for (WeakReference<NotificationCenterObserver> current : unifiedList) {
            NotificationCenterObserver observer = current.get();

            if(observer != null) {
                // userData is passed through unchanged and may be null; only the notification name
                // is checked.
                observer.notificationReceived(notification, userData);
            }
        }
    }

    /**
     * Implemented by anything that wants posts; it receives the posted name and payload.
     */
    public interface NotificationCenterObserver {
        void notificationReceived(String notification, Object userData);
    }
}
