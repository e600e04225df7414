/*
 * Holds one Google Drive file entry, where only name is non-nullable.
 */
package cloud.obranix.roger.model.google_drive

data class GoogleDriveFile (
    val id: String?,
    val name: String,
    val mimeType: String?,
    val parents: List<String>?
)
