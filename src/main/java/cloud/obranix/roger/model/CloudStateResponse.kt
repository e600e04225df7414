/*
 * Top-level reply wrapper whose result field nests the CloudStateResult with the list of states.
 */
package cloud.obranix.roger.model

import com.google.gson.annotations.SerializedName

data class CloudStateResponse(
    @SerializedName("result") val result: CloudStateResult
)
