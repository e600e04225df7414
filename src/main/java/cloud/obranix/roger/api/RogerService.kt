/*
 * The Roger backend's REST API: the account's cloud states and cloud tokens, and the upload of
 * print jobs. Every call carries the Roger token as the Authorization header.
 */
package cloud.obranix.roger.api

import cloud.obranix.roger.model.CloudStateResponse
import cloud.obranix.roger.model.CloudTokenResponse
import cloud.obranix.roger.model.JobsUploadRequest
import cloud.obranix.roger.model.JobsUploadResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface RogerService {
    @GET("api/clouds/states")
    fun getCloudStates(@Header("Authorization") bearer: String): Call<CloudStateResponse>

    @GET("api/clouds/tokens")
    fun getCloudTokens(@Header("Authorization") bearer: String): Call<CloudTokenResponse>

    @POST("api/jobs")
    fun uploadJobs(@Header("Authorization") bearer: String, @Body request: JobsUploadRequest): Call<JobsUploadResponse>

    companion object {
        /**
         * host is the backend's base URL as stored by the app, such as "https://eu.example.com".
         */
        fun create(host: String): RogerService =
            ApiClientProvider.retrofit(host).create(RogerService::class.java)
    }
}
