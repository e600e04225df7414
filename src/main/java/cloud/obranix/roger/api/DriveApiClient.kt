/*
 * The Google Drive v3 API that GoogleDriveUploader calls: file search, folder creation and the
 * resumable upload. baseUrl points it at Google unless a caller sets another address.
 */
package cloud.obranix.roger.api

import cloud.obranix.roger.model.google_drive.GoogleDriveFile
import cloud.obranix.roger.model.google_drive.GoogleDriveFilesResponse
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Url

interface DriveApi {
    @GET("drive/v3/files")
    fun searchFiles(@Header("Authorization") auth: String, @Query("q") q: String): Call<GoogleDriveFilesResponse>

    @POST("drive/v3/files")
    fun createFile(@Header("Authorization") auth: String, @Body file: GoogleDriveFile): Call<GoogleDriveFile>

    /** The reply's Location header is the session URI that uploadFile sends the bytes to. */
    @POST("upload/drive/v3/files?uploadType=resumable")
    fun createUploadSession(@Header("Authorization") auth: String, @Body file: GoogleDriveFile): Call<Void>

    @PUT
    fun uploadFile(
        @Url sessionUri: String,
        @Header("Content-Length") contentLength: String,
        @Header("Authorization") auth: String,
        @Body body: RequestBody
    ): Call<GoogleDriveFile>
}

object DriveApiClient {
    @JvmStatic
    var baseUrl = "https://www.googleapis.com/"

    @JvmStatic
    fun getService(): DriveApi = ApiClientProvider.retrofit(baseUrl).create(DriveApi::class.java)
}
