/*
 * Describes a downloadable item and its parent content, and turns it into compact JSON whose keys
 * are the single letters set by each field's serialized name.
 */
package nz.co.solrovik.vod.download2go

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Only title and synopsis must be passed in; synopsis may be null but has no default, and
 * presentInCatalog defaults to true.
 */
data class MetaData(
    @SerializedName("a")
    val title: String,
    @SerializedName("b")
    val subtitle: String? = null,
    @SerializedName("c")
    val episodeTitle: String? = null,
    @SerializedName("d")
    val episodeNumber: Int? = null,
    @SerializedName("e")
    val synopsis: String?,
    @SerializedName("f")
    val genre: String? = null,
    @SerializedName("g")
    val rating: String? = null,
    @SerializedName("h")
    val duration: String? = null,
    @SerializedName("i")
    val thumbnailUrl: String? = null,
    @SerializedName("j")
    val thumbnailPlaceHolder: String? = null,
    @SerializedName("k")
    val parentContentID: String? = null,
    @SerializedName("l")
    val parentTitle: String? = null,
    @SerializedName("m")
    val parentSubtitle: String? = null,
    @SerializedName("n")
    val parentThumbnailUrl: String? = null,
    @SerializedName("o")
    val parentGenre: String? = null,
    @SerializedName("p")
    val parentRating: String? = null,
    @SerializedName("q")
    val presentInCatalog: Boolean = true
) {
    /**
     * Default Gson drops null fields, so a title-only item with a null synopsis yields
     * {"a":"X","q":true}.
     */
    fun toJson(): String = Gson().toJson(this)
}
