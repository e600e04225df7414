/*
 * Holds the states list inside a CloudStateResponse, as a list of CloudStateInfo entries.
 */
package cloud.obranix.roger.model

import com.google.gson.annotations.SerializedName

data class CloudStateResult(
    @SerializedName("states") val states: List<CloudStateInfo>
)
