/*
 * Models the occurrences answer: a list of Occurrence entries, each made of string fields that
 * have getters and no setters. No method of either class assigns a field, so each value is null
 * until something sets the field directly.
 */
package nz.co.solrovik.vod.auth;

import androidx.annotation.Keep;

import java.util.List;

/**
 * The decoders (occurrences) of the user's billing account, used for remote recording.
 */
@Keep
public class OccurrenceDTO {

    /**
     * getOccurrences returns this list itself, not a copy, and returns null while the field is
     * unset.
     */
    private List<Occurrence> occurrences;

    public List<Occurrence> getOccurrences() {
        return occurrences;
    }

    @Keep
    public static class Occurrence {
        /**
         * Account, occurrence, item and serial numbers are all held as text, so they are never
         * parsed as numbers here.
         */
        private String accountNumber;
        private String occurrenceNumber;
        private String occurrenceType;
        private String description;
        private String itemNumber;
        private String nickName;
        private String portType;
        private String serialNumber;

        public String getAccountNumber() {
            return accountNumber;
        }

        public String getOccurrenceNumber() {
            return occurrenceNumber;
        }

        public String getOccurrenceType() {
            return occurrenceType;
        }

        public String getDescription() {
            return description;
        }

        public String getItemNumber() {
            return itemNumber;
        }

        public String getNickName() {
            return nickName;
        }

        public String getPortType() {
            return portType;
        }

        public String getSerialNumber() {
            return serialNumber;
        }
    }
}
