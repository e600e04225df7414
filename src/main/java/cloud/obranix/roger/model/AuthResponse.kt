/*
 * Holds the access and refresh token pair that Gson reads from an auth reply.
 */
package cloud.obranix.roger.model

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("accessToken") val accessToken: String,
    @SerializedName("refreshToken") val refreshToken: String
)
