/*
 * Builds the Retrofit clients of the app's APIs and gives the Microsoft Graph API that
 * OneDriveUploader uploads through. graphUrl points it at Graph unless a caller sets another
 * address.
 */
package cloud.obranix.roger.api

import android.os.Handler
import android.os.Looper
import cloud.obranix.roger.model.one_drive.OneDriveItem
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Url

/**
 * The OneDrive part of Microsoft Graph, addressed by file name in the root of the user's drive.
 */
interface CloudApi {
    @POST("me/drive/root:/{fileName}:/createUploadSession")
    fun createUploadSession(
        @Header("Authorization") auth: String,
        @Path("fileName") fileName: String,
        @Body body: RequestBody
    ): Call<Map<String, Any>>

    @PUT
    fun uploadToSession(
        @Url url: String,
        @Header("Authorization") auth: String,
        @Header("Content-Range") contentRange: String,
        @Body body: RequestBody
    ): Call<OneDriveItem>

    @PUT("me/drive/root:/{fileName}:/content")
    fun uploadFile(
        @Header("Authorization") auth: String,
        @Path("fileName") fileName: String,
        @Body body: RequestBody
    ): Call<OneDriveItem>
}

object ApiClientProvider {
    @JvmStatic
    var graphUrl = "https://graph.microsoft.com/v1.0/"

    fun getCloudApi(): CloudApi = retrofit(graphUrl).create(CloudApi::class.java)

    /** One HTTP client, with its connection pool and threads, serves every Retrofit built here. */
    private val httpClient = OkHttpClient()

    /**
     * Callbacks of enqueued calls run on the main looper, as Retrofit does on Android, because
     * the print job may only be touched there.
     */
    internal fun retrofit(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
}
