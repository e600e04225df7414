/*
 * Top-level reply wrapper whose result field nests the CloudTokenResult with the list of tokens.
 */
package cloud.obranix.roger.model

import com.google.gson.annotations.SerializedName

data class CloudTokenResponse(
    @SerializedName("result") val result: CloudTokenResult
)
