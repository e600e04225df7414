/*
 * Describes one print job in JSON: ids, location, display name and integer size, with
 * printParameters as the only field that may be null.
 */
package cloud.obranix.roger.model

import com.google.gson.annotations.SerializedName

data class PrintableJob(
  @SerializedName("jobId") val jobId: String,
  @SerializedName("location") val location: String,
  @SerializedName("displayName") val displayName: String,
  @SerializedName("size") val size: Int,
  @SerializedName("guid") val guid: String,
  @SerializedName("printParameters") val printParameters: Map<String, String>?
)
