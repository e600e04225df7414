/*
 * Holds the tokens list inside a CloudTokenResponse, as a list of CloudAccessToken entries.
 */
package cloud.obranix.roger.model

import com.google.gson.annotations.SerializedName

data class CloudTokenResult(
    @SerializedName("tokens") val tokens: List<CloudAccessToken>
)
