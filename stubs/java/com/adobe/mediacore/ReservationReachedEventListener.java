// Stand-in for Adobe media-core's ReservationReachedEventListener (com.adobe.mediacore.ReservationReachedEventListener): a player event listener.
package com.adobe.mediacore;

public interface ReservationReachedEventListener extends EventListener {
    void onReservationReached(ReservationEvent event);
}
