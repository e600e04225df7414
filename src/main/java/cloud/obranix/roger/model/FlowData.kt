/*
 * Carries login flow settings mapped from JSON: an enabled flag plus client id, scopes, response
 * type, state and login endpoint strings.
 */
package cloud.obranix.roger.model

import com.google.gson.annotations.SerializedName

data class FlowData(
    @SerializedName("enabled") val enabled: Boolean,
    @SerializedName("clientId") val clientId: String,
    @SerializedName("scopes") val scopes: String,
    @SerializedName("responseType") val responseType: String,
    @SerializedName("state") val state: String,
    @SerializedName("loginEndPoint") val loginEndPoint: String
)
