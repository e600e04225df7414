/*
 * Uploads a JobFile's bytes to OneDrive through the cloud API and reports the outcome to the
 * caller's onSuccess or onError. upload picks the path by size. Small files go as one asynchronous
 * request, and OneDriveUploadCallback handles the result. Larger files run on a new single-thread
 * executor, which first opens an upload session and then sends all the bytes to the session URL
 * with blocking calls. That background path posts its outcome to the main looper through a
 * Handler. Every request sends the token as a Bearer header, and every failure maps to
 * ErrorCode.UPLOADING_ONE_DRIVE.
 */
package cloud.obranix.roger.onedrive

import android.os.Handler
import android.os.Looper
import cloud.obranix.roger.api.ApiClientProvider
import cloud.obranix.roger.model.CloudServiceItem
import cloud.obranix.roger.model.JobFile
import cloud.obranix.roger.model.one_drive.OneDriveItem
import cloud.obranix.roger.notification.ErrorCode
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.Executors

class OneDriveUploader(val token: String) : CloudUploader {

    /**
     * Blocking call that returns the session's uploadUrl, or null on an unsuccessful response, an
     * empty URL or any exception; a body without uploadUrl makes the cast throw, and the catch
     * turns that into null too.
     */
    private fun createUploadSession(file: JobFile): String? {
        val requestBody = """
            {"@microsoft.graph.conflictBehavior": "rename",
            "name": "${file.name}",
            "@odata.type": "microsoft.graph.driveItemUploadableProperties"}
            """.trimIndent().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        try {
            val api = ApiClientProvider.getCloudApi()
            val sessionResponse = api.createUploadSession(
                "Bearer $token",
                fileName = file.name,
                body = requestBody
            ).execute()
            val result = sessionResponse.body()
            val uploadUrl = result?.get("uploadUrl") as String
            return if (sessionResponse.isSuccessful && uploadUrl.isNotEmpty()) {
                uploadUrl
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun uploadLargeFileInBackground(
        jobFile: JobFile,
        handler: Handler,
        onSuccess: (CloudServiceItem) -> Unit,
        onError: (ErrorCode) -> Unit
    ) {
        val uploadUrl = createUploadSession(jobFile)
        uploadUrl?.let {
            // Runs only when a session URL exists; a null from either step falls through to the
            // single error post below.
            val uploadedFile = uploadFileBytes(jobFile, it)
            uploadedFile?.let {
                handler.post {
                    notifySuccess(onSuccess, it)
                }
                // This return keeps the error post below from also running, so exactly one
                // callback is posted.
                return
            }
        }
        handler.post {
            notifyError(onError)
        }
    }

    private fun notifySuccess(
        onSuccess: (CloudServiceItem) -> Unit,
        uploadedFile: OneDriveItem
    ) {
        onSuccess(uploadedFile)
    }

    private fun notifyError(onError: (ErrorCode) -> Unit) {
        onError(ErrorCode.UPLOADING_ONE_DRIVE)
    }

    private fun uploadFileBytes(file: JobFile, uploadUrl: String): OneDriveItem? {
        try {
            val size = file.bytes.size
            val uploadResponse = ApiClientProvider.getCloudApi().uploadToSession(
                uploadUrl,
                "Bearer $token",
                contentRange = "bytes 0-${size - 1}/$size",
                body = file.bytes.toRequestBody()
            ).execute()
            if (uploadResponse.isSuccessful) {
                return uploadResponse.body()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    override fun upload(
        jobFile: JobFile,
        onSuccess: (CloudServiceItem) -> Unit,
        onError: (ErrorCode) -> Unit
    ) {
        // Files above the simple-upload limit go through an upload session on a background thread
        if (jobFile.bytes.size > 4194300) {
            val executor = Executors.newSingleThreadExecutor()
            val handler = Handler(Looper.getMainLooper())
            executor.execute {
                uploadLargeFileInBackground(jobFile, handler, onSuccess, onError)
            }
            executor.shutdown()
        } else {
            // A file of at most 4194300 bytes, such as one of 1,000 bytes, goes in one request,
            // while a 5,000,000-byte file takes the session path above.
            val body = jobFile.bytes.toRequestBody()
            val call: Call<OneDriveItem> = ApiClientProvider.getCloudApi().uploadFile(
                "Bearer $token",
                fileName = jobFile.name,
                body = body
            )
            val callback = OneDriveUploadCallback(onSuccess, onError)
            call.enqueue(callback)
        }
    }

    /**
     * Treats a response with no body, such as a non-2xx reply, as a failure by routing it through
     * onFailure, so both network errors and empty replies end in onError.
     */
    class OneDriveUploadCallback(
        private val onSuccess: (CloudServiceItem) -> Unit,
        private val onError: (ErrorCode) -> Unit
    ) : Callback<OneDriveItem> {
        override fun onResponse(call: Call<OneDriveItem>, response: Response<OneDriveItem>) {
            val body = response.body()
            if (body != null) {
                onSuccess(body)
            } else {
                onFailure(call, IllegalStateException("Body returned from server was null"))
            }
        }

        override fun onFailure(call: Call<OneDriveItem>, t: Throwable) {
            print(t.message)
            onError(ErrorCode.UPLOADING_ONE_DRIVE)
        }
    }
}
