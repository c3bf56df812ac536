/*
 * Holds the parsed device-list response, where Gson reads the JSON key data into a list of
 * DeviceInfo records, one per registered device. @Keep stops code shrinking from renaming these
 * fields, which Gson matches by name to the JSON keys.
 */
package nz.co.solrovik.vod.auth;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
class DeviceResponseDTO {
    
    /**
     * Null when the response has no data key, because Gson does not create an empty list for a
     * missing key.
     */
    @SerializedName("data")
    private List<DeviceInfo> devices;
    
    public List<DeviceInfo> getDevices() {
        return devices;
    }
    
    public void setDevices(List<DeviceInfo> devices) {
        this.devices = devices;
    }
    
    /**
     * A non-static inner class, so each instance belongs to an enclosing DeviceResponseDTO. Every
     * field is plain text, so dateRegistered reaches callers unparsed and must be interpreted by
     * whoever reads it.
     */
    public class DeviceInfo {
        
        @SerializedName("deviceId")
        private String deviceId;
        
        @SerializedName("alias")
        private String alias;
        
        @SerializedName("description")
        private String description;
        
        @SerializedName("dateRegistered")
        private String dateRegistered;
        
        @SerializedName("model")
        private String model;
        
        /**
         * Held as a String rather than a boolean, so a reader must interpret the text itself.
         */
        @SerializedName("enabled")
        private String enabled;
        
        @SerializedName("profileId")
        private String profileId;
        
        @SerializedName("product")
        private String product;
        
        public String getAlias() {
            return alias;
        }
        
        public void setAlias(String alias) {
            this.alias = alias;
        }
        
        public String getDeviceId() {
            return deviceId;
        }
        
        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }
        
        public String getDescription() {
            return description;
        }
        
        public void setDescription(String description) {
            this.description = description;
        }
        
        public String getDateRegistered() {
            return dateRegistered;
        }
        
        public void setDateRegistered(String dateRegistered) {
            this.dateRegistered = dateRegistered;
        }
        
        public String getModel() {
            return model;
        }
        
        public void setModel(String model) {
            this.model = model;
        }
        
        public String getEnabled() {
            return enabled;
        }
        
        public void setEnabled(String enabled) {
            this.enabled = enabled;
        }
        
        public String getProfileId() {
            return profileId;
        }
        
        public void setProfileId(String profileId) {
            this.profileId = profileId;
        }
        
        public String getProduct() {
            return product;
        }
        
        public void setProduct(String product) {
            this.product = product;
        }
    }
    
}
