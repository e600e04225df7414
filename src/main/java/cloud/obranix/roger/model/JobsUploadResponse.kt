/*
 * Outer upload response; the job list sits one level deeper, under "result".
 */
package cloud.obranix.roger.model

import com.google.gson.annotations.SerializedName

data class JobsUploadResponse(
    @SerializedName("result") val result: JobsUploadResponseResult
)
