/*
 * Inner upload response object holding the returned printable jobs under "items".
 */
package cloud.obranix.roger.model

import com.google.gson.annotations.SerializedName

data class JobsUploadResponseResult(
    @SerializedName("items") val items: List<PrintableJob>
)
