// Stand-in for Adobe media-core's ReservationEvent (com.adobe.mediacore.ReservationEvent): the event of a reached reservation.
package com.adobe.mediacore;

public class ReservationEvent {
}
