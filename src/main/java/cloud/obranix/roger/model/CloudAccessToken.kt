/*
 * Holds one cloud's tokens; Gson maps the snake_case JSON keys to camelCase properties, and
 * expiresIn stays a String rather than a number.
 */
package cloud.obranix.roger.model

import com.google.gson.annotations.SerializedName

data class CloudAccessToken(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("expires_in") val expiresIn: String,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("cloud") val cloud: String,
    @SerializedName("cloudName") val cloudName: String
)
