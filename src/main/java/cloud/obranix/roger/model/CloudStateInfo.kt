/*
 * One cloud's authorization state entry, carrying the state value, the cloud identifiers and its
 * FlowData for the code flow.
 */
package cloud.obranix.roger.model

import com.google.gson.annotations.SerializedName

data class CloudStateInfo(
    @SerializedName("state") val state: String,
    @SerializedName("cloud") val cloud: String,
    @SerializedName("cloudName") val cloudName: String,
    @SerializedName("codeFlowData") val codeFlowData: FlowData
)
