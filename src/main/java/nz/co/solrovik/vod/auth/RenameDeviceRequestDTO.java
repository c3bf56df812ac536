package nz.co.solrovik.vod.auth;

import androidx.annotation.Keep;

/**
 * Body of a device rename: the new alias with the device's description and model.
 */
@Keep
public class RenameDeviceRequestDTO {

    private String alias;
    private String description;
    private String model;

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
