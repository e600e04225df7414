/*
 * Wraps a list of printable jobs under the JSON key "jobs".
 */
package cloud.obranix.roger.model

import com.google.gson.annotations.SerializedName

data class JobsUploadRequest(
    @SerializedName("jobs") val jobs: List<PrintableJob>
)
