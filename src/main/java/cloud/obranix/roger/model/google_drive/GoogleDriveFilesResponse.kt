/*
 * Wraps the list of GoogleDriveFile entries carried by one files response.
 */
package cloud.obranix.roger.model.google_drive

data class GoogleDriveFilesResponse (
    val files: List<GoogleDriveFile>
)
