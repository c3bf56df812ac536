/*
 * Carries one of three sync outcomes, UPDATED, ERROR or FINISH, set by the package-private
 * constructor and read back through getStatus().
 */
package nz.co.solrovik.vod.data.sync;

/**
 * Service events to be posted.
 */

public class ServiceEvent {

    public enum Status {
        UPDATED,
        ERROR,
        FINISH
    }

    private Status status;

    ServiceEvent(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return this.status;
    }
}
