/*
 * Holds a user's profile, account, device, channel and parental-control data as one Serializable
 * object. Its list fields start empty, so callers can add to them at once. The nested Device and
 * Occurrence records are Serializable too, so they serialize with the model.
 */
package nz.co.solrovik.skyconrad.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class UserDataModel implements Serializable {

    public String givenName;
    public String familyName;
    public String email;
    public String displayName;

    public String accountNumber;

    public ArrayList<Object> occurrences = new ArrayList<>();
    public ArrayList<Object> devicesNew = new ArrayList<>();
    public ArrayList<Device> registeredDevices = new ArrayList<>();
    public ArrayList<Occurrence> userDecoderBoxes = new ArrayList<>();
    public ArrayList<String> channels = new ArrayList<>();
    public ArrayList<String> recordingIds = new ArrayList<>();

    public boolean parentalControlsEnabled;
    public String parentalPin;
    public int parentalRatingLevel;

    public boolean associated;

    /**
     * Kept private, so it is only reached through the accessors below, which create it when
     * needed.
     */
    private Set<String> subscriptions;

    public static class Device implements Serializable {
        public String model;
        public String alias;
        public String deviceId;
        public String deviceRegisteredDate;
        public String deviceDescription;
        public boolean deviceIsEnabled;
    }

    public static class Occurrence implements Serializable {
        public String accountNumber;
        public String occurrenceNumber;
        public String nickName;
        public String portType;
        public String serialNumber;
        public String itemNumber;
        public String description;
        public String occurrenceType;
    }

    /**
     * Creates an empty HashSet on the first call, and on any call after setSubscriptions(null), so
     * it never returns null. The returned set is the stored one, so adding to it changes the
     * model.
     */
    public Set<String> getSubscriptions() {
        if (subscriptions == null)
            subscriptions = new HashSet<>();
        return subscriptions;
    }

    public void setSubscriptions(Set<String> subscriptions) {
        this.subscriptions = subscriptions;
    }
}
