/*
 * Maps each upload or connection failure to the string resource shown to the user. NONE carries 0
 * instead of a resource.
 */
package cloud.obranix.roger.notification;

import cloud.obranix.roger.R;

/**
 * Defines error message
 */
public enum ErrorCode {
    NONE(0),
    NO_CLOUD_SERVICE(R.string.error_no_cloud_service),
    CONNECTION_ONE_DRIVE(R.string.error_connecting_onedrive),
    CONNECTION_GOOGLE_DRIVE(R.string.error_connecting_google_drive),
    CONNECTION_ROGER(R.string.error_connecting_roger),
    UPLOADING_GOOGLE_DRIVE(R.string.error_uploading_google_drive),
    READING_FILE(R.string.error_reading_file),
    UPLOADING_ONE_DRIVE(R.string.error_uploading_onedrive),
    UPLOADING_ROGER(R.string.error_connecting_roger);

    /**
     * An Android string resource id, which callers resolve through a Context to get the message
     * text.
     */
    private final int messageResId;

    ErrorCode(int messageResId) {
        this.messageResId = messageResId;
    }

    public final int getMessageResId() {
        return this.messageResId;
    }
}
