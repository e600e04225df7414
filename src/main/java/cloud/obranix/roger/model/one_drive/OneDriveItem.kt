/*
 * Gson binds a OneDrive item's JSON keys onto its properties, and the item converts itself into a
 * PrintableJob.
 */
package cloud.obranix.roger.model.one_drive

import cloud.obranix.roger.model.CloudServiceItem
import cloud.obranix.roger.model.PrintableJob
import com.google.gson.annotations.SerializedName

/**
 * The download URL key starts with an @ prefix, so SerializedName binds it to downloadUrl.
 */
data class OneDriveItem(@SerializedName(value = "@microsoft.graph.downloadUrl") val downloadUrl: String,
                        @SerializedName(value = "eTag") val eTag: String,
                        @SerializedName(value = "id") val id: String,
                        @SerializedName(value = "name") val name: String,
                        @SerializedName(value = "webUrl") val webUrl: String,
                        @SerializedName(value = "size") val size: Int) : CloudServiceItem {

    override fun toPrintableJob(params: Map<String, String>): PrintableJob {
        // The item id becomes the guid, jobId stays empty, and params pass through unchanged.
        return PrintableJob(
            jobId = "",
            location = "OneDrive",
            displayName = name,
            size = size,
            guid = id,
            printParameters = params
        )
    }
}
