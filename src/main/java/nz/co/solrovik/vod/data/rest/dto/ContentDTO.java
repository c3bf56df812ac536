/*
 * Wraps a content list response: the JSON "data" array maps to items, and itemCount is read under
 * its own field name.
 */
package nz.co.solrovik.vod.data.rest.dto;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

@Keep
public class ContentDTO {

    @SerializedName("data")
    private ArrayList<ContentDetailDTO> items;

    /**
     * A boxed Integer stays null when the key is missing, and unboxing it without a check throws.
     */
    private Integer itemCount;

    public ContentDTO() {
    }

    public Integer getItemCount() {
        return itemCount;
    }

    public void setItemCount(Integer itemCount) {
        this.itemCount = itemCount;
    }

    /**
     * Returns the stored list itself, not a copy; it is null if "data" was absent.
     */
    public ArrayList<ContentDetailDTO> getItems() {
        return items;
    }

    public void setItems(ArrayList<ContentDetailDTO> contentDetailsDTO) {
        this.items = contentDetailsDTO;
    }
}
