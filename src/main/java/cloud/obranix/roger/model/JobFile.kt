/*
 * Pairs a file name with its raw bytes for JSON mapping.
 */
package cloud.obranix.roger.model

import com.google.gson.annotations.SerializedName

data class JobFile(
  @SerializedName("name") val name: String,
  @SerializedName("bytes") val bytes: ByteArray

)
