/*
 * Uploads a job's bytes to Google Drive on a worker thread and reports the outcome on the main
 * thread. upload starts uploadInBackground, which finds or creates the 'MyQ Roger/Print' folder,
 * opens a resumable session in it, and sends the bytes to the session URI. Each helper returns
 * null on an HTTP failure or an exception instead of throwing, so any failed step ends in a single
 * onError call with UPLOADING_GOOGLE_DRIVE.
 */
package cloud.obranix.roger.onedrive;

import android.os.Handler;
import android.os.Looper;

import cloud.obranix.roger.api.DriveApiClient;
import cloud.obranix.roger.model.CloudServiceItem;
import cloud.obranix.roger.model.JobFile;
import cloud.obranix.roger.model.google_drive.GoogleDriveFile;
import cloud.obranix.roger.model.google_drive.GoogleDriveFilesResponse;
import cloud.obranix.roger.notification.ErrorCode;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import okhttp3.RequestBody;

import retrofit2.Response;

/**
 * Google drive file uploader.
 */
public final class GoogleDriveUploader implements CloudUploader {

    /**
     * Sent as 'Bearer <token>' on every Drive request.
     */
    private String token;

    public GoogleDriveUploader(String token) {
        this.token = token;
    }

    public String getToken() {
        return this.token;
    }

    /**
     * Blocks on each request in turn, and a null from one step skips the rest. Both outcomes are
     * posted through handler, so the callbacks never run on this worker thread.
     */
    private void uploadInBackground(Handler handler, JobFile jobFile, Function1<? super CloudServiceItem, Unit> onSuccess, Function1<? super ErrorCode, Unit> onError) {
        String printFolderId = getPrintFolderId();
        GoogleDriveFile uploadedFile = null;

        if (printFolderId != null) {
            String sessionUri = startResumableUpload(jobFile, printFolderId);
            if (sessionUri != null) {
                uploadedFile = uploadFile(jobFile, sessionUri);
            }
        }

        if (uploadedFile != null) {
            // An effectively final copy so the lambda can capture it.
            final GoogleDriveFile result = uploadedFile;
            handler.post(() -> onSuccess.invoke(toCloudServiceItem(jobFile, result)));
        } else
            handler.post(() -> onError.invoke(ErrorCode.UPLOADING_GOOGLE_DRIVE));
    }

    /**
     * Sends the whole array in one request, with the length header taken from the same array: a
     * 2048-byte job sends '2048'. A non-2xx response or an exception yields null.
     */
    private GoogleDriveFile uploadFile(JobFile jobFile, String sessionUri) {
        GoogleDriveFile uploadedFile = null;

        try {
            Response<GoogleDriveFile> uploadedFileResponse = DriveApiClient.getService().uploadFile(sessionUri, String.valueOf(jobFile.getBytes().length), "Bearer " + getToken(), RequestBody.create(jobFile.getBytes())).execute();
            if (uploadedFileResponse.isSuccessful()) {
                uploadedFile = uploadedFileResponse.body();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uploadedFile;
    }

    /**
     * Does two lookups: 'MyQ Roger' under root, then 'Print' inside it. Returns null if either
     * level cannot be found or created.
     */
    private String getPrintFolderId() {
        String rogerFolderId = findFolder("MyQ Roger", "root");
        if (rogerFolderId != null) {
            return findFolder("Print", rogerFolderId);
        } else
            return null;
    }

    private String findFolder(String folderName, String parentId) {
        String query = "name = '" + folderName +
                "' and mimeType = 'application/vnd.google-apps.folder' and trashed = false" +
                " and '" + parentId + "' in parents";

        try {
            Response<GoogleDriveFilesResponse> response = DriveApiClient.getService().searchFiles("Bearer " + getToken(), query).execute();
            GoogleDriveFilesResponse filesResponse = response.body();
            if (response.isSuccessful() && filesResponse != null) {
                // When several folders share the name, the first one listed wins. No match, or a
                // match without an id, creates a new folder instead.
                GoogleDriveFile file = CollectionsKt.firstOrNull(filesResponse.getFiles());
                return file != null && file.getId() != null ? file.getId() : createFolder(folderName, parentId);
            } else
                return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The id is left null for Drive to assign. Returns the new folder's id, or null on failure.
     */
    private String createFolder(String folderName, String parentId) {
        GoogleDriveFile folder = new GoogleDriveFile(null, folderName, "application/vnd.google-apps.folder", Collections.singletonList(parentId));
        try {
            Response<GoogleDriveFile> response = DriveApiClient.getService().createFile("Bearer " + getToken(), folder).execute();
            GoogleDriveFile responseFolder = response.body();
            return response.isSuccessful() && responseFolder != null ? responseFolder.getId() : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts only the name and parent, with the mime type left null; the bytes follow later in
     * uploadFile.
     */
    private String startResumableUpload(JobFile jobFile, String parentId) {
        // Upload metadata only
        GoogleDriveFile file = new GoogleDriveFile(null, jobFile.getName(), null, Collections.singletonList(parentId));

        try {
            Response<Void> response = DriveApiClient.getService().createUploadSession("Bearer " + getToken(), file).execute();
            // The session URI comes back in the Location header. An absent or empty header counts
            // as a failure, just like a non-2xx status.
            String location = response.headers().get("Location");
            return response.isSuccessful() && location != null && !location.isEmpty() ? location : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private CloudServiceItem toCloudServiceItem(JobFile jobFile, GoogleDriveFile uploadedFile) {
        return new GoogleDriveItem(uploadedFile, jobFile);
    }

    @Override
    public void upload(JobFile jobFile, Function1<? super CloudServiceItem, Unit> onSuccess, Function1<? super ErrorCode, Unit> onError) {
        // Creates a fresh single-thread executor on each call, so separate uploads run on separate
        // threads.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> uploadInBackground(handler, jobFile, onSuccess, onError));
        executor.shutdown();
    }
}
