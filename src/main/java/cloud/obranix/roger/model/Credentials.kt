/*
 * Login credentials serialized by Gson under the same key names as the properties. tenancyName and
 * authResponse are nullable, while tenancyId and synchronized are not. authResponse nests an
 * AuthResponse token pair.
 */
package cloud.obranix.roger.model

import com.google.gson.annotations.SerializedName

data class Credentials(
    @SerializedName("userNameOrEmailAddress") val userNameOrEmailAddress: String,
    @SerializedName("password") val password: String,
    @SerializedName("tenancyName") val tenancyName: String?,
    @SerializedName("tenancyId") val tenancyId: Int,
    @SerializedName("synchronized") val synchronized: Boolean,
    @SerializedName("authResponse") val authResponse: AuthResponse?
)
