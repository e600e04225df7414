/*
 * Uploads an Android print job's document to a cloud drive, then registers the uploaded file as a
 * print job with the RogerService backend, reporting progress and errors through notifications.
 * start() reads the stored credentials and host, and then a chain of asynchronous callbacks runs.
 * Cloud states are fetched, a cloud is chosen and checked, and its access token is fetched. A
 * OneDrive or Google Drive uploader then sends the document bytes, and the uploaded item is posted
 * to the backend with options taken from the print job's attributes. Every failure path ends in
 * showError, which cancels the job, while a backend response completes it. The callbacks share
 * rogerService, notificationId and documentName, and rogerService is set only inside startUpload,
 * so no fetch may run before it.
 */
package cloud.obranix.roger.printing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.printservice.PrintJob;
import android.util.Log;

import cloud.obranix.roger.MainActivity;
import cloud.obranix.roger.R;
import cloud.obranix.roger.api.RogerService;
import cloud.obranix.roger.notification.ErrorCode;
import cloud.obranix.roger.notification.Notifier;
import cloud.obranix.roger.onedrive.CloudUploader;
import cloud.obranix.roger.onedrive.GoogleDriveUploader;
import cloud.obranix.roger.onedrive.OneDriveUploader;
import cloud.obranix.roger.model.AuthResponse;
import cloud.obranix.roger.model.CloudAccessToken;
import cloud.obranix.roger.model.CloudServiceItem;
import cloud.obranix.roger.model.CloudStateInfo;
import cloud.obranix.roger.model.CloudStateResponse;
import cloud.obranix.roger.model.CloudStateResult;
import cloud.obranix.roger.model.CloudTokenResponse;
import cloud.obranix.roger.model.CloudTokenResult;
import cloud.obranix.roger.model.Credentials;
import cloud.obranix.roger.model.JobFile;
import cloud.obranix.roger.model.JobsUploadRequest;
import cloud.obranix.roger.model.JobsUploadResponse;
import cloud.obranix.roger.model.PrintableJob;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kotlin.NotImplementedError;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds one PrintJob and the Context used for preferences, strings and notifications; the nested
 * listener classes keep a reference back to it so each asynchronous step can call its private
 * methods.
 */
public final class PrintJobUploader {
    private final Context context;
    private final PrintJob printJob;
    
    /**
     * Captured once at construction and used as the title of every notification for this job.
     */
    private final String documentName;
    /**
     * Seeded from the current time and passed to every notification call for this job (uploading,
     * finished, error), so all of them share one id.
     */
    private final int notificationId;
    /**
     * Created from the stored host in startUpload and null until then; fetchCloudStates,
     * fetchCloudTokens and uploadToRoger all dereference it.
     */
    private RogerService rogerService;

    /**
     * Matched case-sensitively against the text after the last dot in sanitizeFileName, so
     * "report.DOCX" is not matched and becomes "report.DOCX.pdf".
     */
    private final String[] supportedExtensions = {"pdf", "csv", "doc", "docx", "odp", "ods", "odt", "pot", "potm", "potx", "pps", "ppsx", "ppsxm", "ppt", "pptm", "pptx", "rtf", "xls", "xlsx"};

    public PrintJobUploader(PrintJob printJob, Context context) {
        this.printJob = printJob;
        this.context = context;
        
        this.documentName = printJob.getDocument().getInfo().getName();
        this.notificationId = new Random(System.currentTimeMillis()).nextInt();
    }

    /**
     * True only when some entry has getCloud() equal to cloudName and a state of exactly
     * "Connected"; a null list, or a matching cloud in any other state, gives false.
     */
    private boolean isCloudConnected(List<CloudStateInfo> states, String cloudName) {
        if (states == null) {
            return false;
        }
        for (CloudStateInfo state : states) {
            if (Intrinsics.areEqual(state.getCloud(), cloudName) && Intrinsics.areEqual(state.getState(), "Connected")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Common end for every failure: the job is cancelled first, then an ongoing notification shows
     * the ErrorCode's string resource and opens the app on page 1, tab 1, with the error's ordinal
     * and no job id.
     */
    private void showError(ErrorCode nativePrintError) {
        printJob.cancel();
        
        PendingIntent pendingIntent = createPendingIntent(1, 1, CollectionsKt.<PrintableJob>emptyList(), nativePrintError);
        
        Notifier.INSTANCE.showOngoingNotification(context, notificationId, documentName, context.getString(nativePrintError.getMessageResId()), pendingIntent);
    }

    /**
     * Starts the asynchronous chain; callback receives the chosen CloudUploader and the Roger
     * token only after StateListener and TokenListener have fetched and checked both the states
     * and the tokens.
     */
    private void withRogerToken(String cloudName, Credentials credentials, Function2<CloudUploader, String, Unit> callback) {
        AuthResponse response = credentials.getAuthResponse();
        String rogerToken = response != null ? response.getAccessToken() : null;
        // A missing auth response or token ends the run here with CONNECTION_ROGER, before any
        // network call.
        if (rogerToken == null) {
            Log.e("ROGER PRINT", "Roger token is empty");
            showError(ErrorCode.CONNECTION_ROGER);
            return;
        }

        fetchCloudStates(rogerToken, new StateListener(cloudName, this, rogerToken, callback));
    }

    /**
     * Values are strings because they go into the map handed to CloudServiceItem.toPrintableJob.
     * Example: 2 copies, monochrome and long-edge duplex on API 23+ with ISO_A4 give copies "2",
     * color "0", duplex "1", paper "A4".
     */
    private Map<String, String> buildPrintOptions() {
        String copies = String.valueOf(printJob.getInfo().getCopies());
        String color = printJob.getInfo().getAttributes().getColorMode() == PrintAttributes.COLOR_MODE_MONOCHROME ? "0" : "1";
        String duplex = "0";
        
        // getDuplexMode exists only from API 23, so older devices always send duplex "0"; any mode
        // other than none becomes "1".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (printJob.getInfo().getAttributes().getDuplexMode() == PrintAttributes.DUPLEX_MODE_NONE) {
                duplex = "0";
            } else {
                duplex = "1";
            }
        }
        
        // A4 is also the fallback: a size not listed below, such as ISO_A6 or a custom size, or a
        // null media size keeps "A4".
        String paper = "A4";
        PrintAttributes.MediaSize mediaSize = printJob.getInfo().getAttributes().getMediaSize();

        if (!Intrinsics.areEqual(mediaSize, PrintAttributes.MediaSize.ISO_A4)) {
            if (Intrinsics.areEqual(mediaSize, PrintAttributes.MediaSize.ISO_A5)) {
                paper = "A5";
            } else if (Intrinsics.areEqual(mediaSize, PrintAttributes.MediaSize.ISO_A3)) {
                paper = "A3";
            } else if (Intrinsics.areEqual(mediaSize, PrintAttributes.MediaSize.ISO_B5)) {
                paper = "B5";
            } else if (Intrinsics.areEqual(mediaSize, PrintAttributes.MediaSize.ISO_B4)) {
                paper = "B4";
            } else if (Intrinsics.areEqual(mediaSize, PrintAttributes.MediaSize.NA_LEDGER)) {
                paper = "Ledger";
            } else if (Intrinsics.areEqual(mediaSize, PrintAttributes.MediaSize.NA_LEGAL)) {
                paper = "Legal";
            } else if (Intrinsics.areEqual(mediaSize, PrintAttributes.MediaSize.NA_LETTER)) {
                paper = "Letter";
            }
        }

        return MapsKt.mapOf(
                new Pair<>("copies", copies),
                new Pair<>("color", color),
                new Pair<>("duplex", duplex),
                new Pair<>("paper", paper)
        );
    }

    /**
     * Sends the token as a Bearer header; StateResponseCallback hands the states list, or null, to
     * callback, while a transport failure goes to showError and callback is never invoked.
     */
    private void fetchCloudStates(String rogerToken, Function1<List<CloudStateInfo>, Unit> callback) {
        rogerService.getCloudStates("Bearer " + rogerToken).enqueue(new StateResponseCallback(callback, this));
    }

    /**
     * Same pattern as fetchCloudStates, but for the token list through TokenResponseCallback.
     */
    private void fetchCloudTokens(String rogerToken, Function1<List<CloudAccessToken>, Unit> callback) {
        rogerService.getCloudTokens("Bearer " + rogerToken).enqueue(new TokenResponseCallback(callback, this));
    }

    /**
     * Returns the access token of the first entry whose cloud equals cloudServiceType, or null
     * when the list is null, has no match, or the match carries no token; the caller treats null
     * as a connection error for that cloud.
     */
    private String pickAccessToken(List<CloudAccessToken> tokens, String cloudServiceType) {
        String accessToken = null;
        if (tokens != null) {
            CloudAccessToken token = null;
            Iterator<CloudAccessToken> iterator = tokens.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                CloudAccessToken cloudAccessToken = iterator.next();
                
                if (Intrinsics.areEqual(cloudAccessToken.getCloud(), cloudServiceType)) {
                    token = cloudAccessToken;
                    break;
                }
            }

            if (token != null) {
                accessToken = token.getAccessToken();
            } else {
                return null;
            }
        }
        return accessToken;
    }

    /**
     * Marks the job started and shows the indeterminate uploading notification before any check,
     * so even an immediate configuration error is reported under the same notification id.
     */
    private void startUpload() {
        printJob.start();
        notifyUploading();
        // Keys carry the "flutter." prefix used in that preferences file, and a missing key reads
        // as an empty string here.
        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        String credentials = prefs.getString("flutter.credentialsKey", "");
        String host = prefs.getString("flutter.regionHostKey", "");
        
        // Both values must be present and non-empty; otherwise the run stops with CONNECTION_ROGER
        // and rogerService stays null.
        if (credentials == null || credentials.length() <= 0 || host == null || host.length() <= 0) {
            showError(ErrorCode.CONNECTION_ROGER);
            return;
        }

        Gson gson = new Gson();
        Credentials credObj = gson.fromJson(credentials, Credentials.class);
        // Must be set before withRogerToken, because every later request goes through this
        // instance.
        rogerService = RogerService.Companion.create(host);
        
        // May be null; StateListener then picks the first connected cloud from the fetched states.
        String cloudType = prefs.getString("flutter.defaultCloudKey", null);
        withRogerToken(cloudType, credObj, new Function2<CloudUploader, String, Unit>() {
            @Override
            public Unit invoke(CloudUploader uploader, String rogerToken) {
                // The document is read only now, after a cloud and its token are confirmed, so a
                // failed connection never reads the file.
                JobFile document = readDocument();

                if (document != null) {
                    // On success the uploader hands the created item to ServiceItemListener, which
                    // posts it to the backend with the same Roger token; its errors go through
                    // ErrorListener to showError.
                    uploader.upload(document, new ServiceItemListener(PrintJobUploader.this, rogerToken), new ErrorListener(PrintJobUploader.this));
                } else {
                    showError(ErrorCode.READING_FILE);
                }
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Strips everything except ASCII letters, digits, dots and spaces, then turns spaces into
     * underscores. Example: "My Report (v2).docx" becomes "My Report v2.docx", then
     * "My_Report_v2.docx", which is kept because "docx" is listed.
     */
    private String sanitizeFileName(String name) {
        String removeInvalidChars = new Regex("[^A-Za-z0-9. ]").replace(name, "");
        String modifiedName = StringsKt.replace(removeInvalidChars, " ", "_", false);
        // A name made only of removed characters, such as "???", ends up empty and becomes
        // "file_to_print", then "file_to_print.pdf" because it has no dot.
        if (modifiedName.length() == 0) {
            modifiedName = "file_to_print";
        }

        // Known document extensions are kept, anything else is sent as PDF
        List<String> parts = StringsKt.split(modifiedName, new String[]{"."}, false, 0);
        // Needs at least one dot and a listed last segment; "photo.jpg" fails the list check and
        // becomes "photo.jpg.pdf".
        if (parts.size() >= 2 && ArraysKt.contains(supportedExtensions, CollectionsKt.last(parts))) {
            return modifiedName;
        }

        return modifiedName + ".pdf";
    }

    /**
     * Builds the notification tap action that launches MainActivity with extras giving the page
     * and tab to show, a native-print flag, the error as an ErrorCode ordinal and optionally a job
     * id.
     */
    private PendingIntent createPendingIntent(int pageIndex, Integer tabIndex, List<PrintableJob> jobs, ErrorCode nativePrintError) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("pageIndex", pageIndex);
        intent.putExtra("isNativePrint", true);
        // The ordinal, not the name, is sent, so reordering the ErrorCode constants changes how
        // the receiving side reads this value.
        intent.putExtra("errorType", nativePrintError.ordinal());
        
        if (tabIndex != null) {
            intent.putExtra("innerPageTabIndex", tabIndex.intValue());
        }
        
        // Only the first job's id is passed; an empty list, as sent by showError, adds no jobId
        // extra.
        if (!jobs.isEmpty()) {
            intent.putExtra("jobId", CollectionsKt.first(jobs).getJobId());
        }

        // Extras are not part of PendingIntent identity, so with request code 0 and
        // FLAG_UPDATE_CURRENT a matching existing PendingIntent is updated with these extras
        // rather than a new one being made; FLAG_IMMUTABLE is required for apps targeting Android
        // 12 and later.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns the whole document as a JobFile with a sanitized name, or null when the print
     * framework gives no data or reading fails; the caller reports null as READING_FILE.
     */
    private JobFile readDocument() {
        try {
            ParcelFileDescriptor fileDescriptor = printJob.getDocument().getData();
            if (fileDescriptor == null) {
                return null;
            }
            int fd = fileDescriptor.getFd();
            String sanitizedName = sanitizeFileName(printJob.getDocument().getInfo().getName());

            // fromFd duplicates the descriptor, so the stream below owns and closes its own copy,
            // and the one returned by getData is closed here.
            ParcelFileDescriptor pFD = ParcelFileDescriptor.fromFd(fd);
            fileDescriptor.close();
            InputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(pFD);

            try {
                // Reads the entire document into memory as one byte array, which is held until the
                // upload.
                byte[] bytes = ByteStreamsKt.readBytes(inputStream);
                JobFile document = new JobFile(sanitizedName, bytes);
                inputStream.close();
                return document;
            } catch (IOException e) {
                e.printStackTrace();
                inputStream.close();
                return null;
            }
        } catch (Throwable throwable) {
            // I/O errors from opening or closing the document propagate unchecked
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Success notification: opens page 1, tab 0, with the first returned job's id when the backend
     * returns any jobs.
     */
    private void notifyUploadFinishedList(List<PrintableJob> jobs) {
        PendingIntent pendingIntent = createPendingIntent(1, 0, jobs, ErrorCode.NONE);
        
        Notifier.INSTANCE.showOngoingNotification(
                context, 
                notificationId, 
                documentName, 
                context.getString(R.string.uploading_finished), 
                pendingIntent
        );
    }

    private void notifyUploading() {
        Notifier.INSTANCE.showIndeterminateNotification(context, notificationId, documentName, context.getString(R.string.uploading), null);
    }

    /**
     * Turns each uploaded cloud item into a PrintableJob using the same options from
     * buildPrintOptions and posts them in one request; ServiceItemListener always passes a single
     * item.
     */
    private void uploadToRoger(String rogerToken, List<CloudServiceItem> items) {
        Map<String, String> printOptions = buildPrintOptions();
        ArrayList<PrintableJob> printableJobs = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));
        Iterator<CloudServiceItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            printableJobs.add(iterator.next().toPrintableJob(printOptions));
        }

        JobsUploadRequest request = new JobsUploadRequest(printableJobs);

        rogerService.uploadJobs("Bearer " + rogerToken, request).enqueue(new Callback<JobsUploadResponse>() {
                    @Override
                    public void onResponse(Call<JobsUploadResponse> call, Response<JobsUploadResponse> response) {
                        System.out.print(response);
                        // Any HTTP response completes the print job; a body means success and
                        // shows the returned items, an error body goes to showError, and if both
                        // are null no notification follows.
                        printJob.complete();
                        
                        if (response.body() != null) {
                            notifyUploadFinishedList(response.body().getResult().getItems());
                        } else if (response.errorBody() != null) {
                            showError(ErrorCode.UPLOADING_ROGER);
                        }
                    }

                    @Override
                    public void onFailure(Call<JobsUploadResponse> call, Throwable t) {
                        // Transport or response-processing failure: showError cancels the job with
                        // UPLOADING_ROGER.
                        System.out.print(t.getMessage());
                        showError(ErrorCode.UPLOADING_ROGER);
                    }
                }
        );
    }

    /**
     * Single public entry point; the work after this point runs in Retrofit and uploader
     * callbacks, so the call returns before the upload finishes.
     */
    public final void start() {
        startUpload();
    }

    /**
     * Rethrows any Throwable, checked or not, without declaring it: the cast to T is erased at
     * runtime, so the original exception propagates unchanged. The RuntimeException return type
     * only lets callers write throw sneakyThrow(t); the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * First step after the states arrive: decides which cloud to use and whether it is connected,
     * then requests cloud tokens with a TokenListener that carries the same choice forward.
     */
    static final class StateListener extends Lambda<Unit> implements Function1<List<CloudStateInfo>, Unit> {
        final String defaultCloud;
        final PrintJobUploader uploader;
        final String rogerToken;
        final Function2<? super CloudUploader, ? super String, Unit> callback;

        StateListener(String defaultCloud, PrintJobUploader uploader, String rogerToken, 
                      Function2<? super CloudUploader, ? super String, Unit> callback) {
            super(1);
            this.defaultCloud = defaultCloud;
            this.uploader = uploader;
            this.rogerToken = rogerToken;
            this.callback = callback;
        }

        public final void onStatesReceived(List<CloudStateInfo> states) {
            String cloud;
            // A saved default cloud is used as is, even when it is not connected; the
            // isCloudConnected check below then reports that case with the cloud's own error.
            if (defaultCloud != null) {
                cloud = defaultCloud;
            } else {
                cloud = null;
                if (states != null) {
                    CloudStateInfo connectedState = null;
                    Iterator<CloudStateInfo> iterator = states.iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        CloudStateInfo element = iterator.next();
                        
                        // Example: with no default and states [OneDrive Disconnected, GoogleDrive
                        // Connected], the second entry is taken and cloud is "GoogleDrive". A null
                        // list or no connected entry gives NO_CLOUD_SERVICE.
                        if (Intrinsics.areEqual(element.getState(), "Connected")) {
                            connectedState = element;
                            break;
                        }
                    }
                    
                    if (connectedState != null) {
                        cloud = connectedState.getCloudName();
                    }
                }
                
                if (cloud == null) {
                    uploader.showError(ErrorCode.NO_CLOUD_SERVICE);
                    return;
                }
            }
            
            ErrorCode errorCode;
            // Only "OneDrive" and "GoogleDrive" are handled; any other name throws
            // NotImplementedError out of this callback instead of showing a notification.
            if (Intrinsics.areEqual(cloud, "OneDrive")) {
                errorCode = ErrorCode.CONNECTION_ONE_DRIVE;
            } else if (Intrinsics.areEqual(cloud, "GoogleDrive")) {
                errorCode = ErrorCode.CONNECTION_GOOGLE_DRIVE;
            } else {
                String message = "connection error for type " + cloud + " is not yet provided";
                throw new NotImplementedError("An operation is not implemented: " + message);
            }

            // The error code picked above is the one shown when the chosen cloud is not listed as
            // connected.
            if (!uploader.isCloudConnected(states, cloud)) {
                uploader.showError(errorCode);
            } else {
                uploader.fetchCloudTokens(rogerToken, new TokenListener(uploader, cloud, errorCode, callback, rogerToken));
            }
        }

        @Override
        public Unit invoke(List<CloudStateInfo> states) {
            onStatesReceived(states);
            return Unit.INSTANCE;
        }

        /**
         * Second step: chooses the access token for the cloud, builds the matching CloudUploader
         * and then invokes the callback from startUpload with that uploader and the Roger token.
         */
        static final class TokenListener extends Lambda<Unit> implements Function1<List<CloudAccessToken>, Unit> {
            final PrintJobUploader uploader;
            final String cloud;
            final ErrorCode connectionError;
            final Function2<? super CloudUploader, ? super String, Unit> callback;
            final String rogerToken;

            TokenListener(PrintJobUploader uploader, String cloud, ErrorCode connectionError, 
                          Function2<? super CloudUploader, ? super String, Unit> callback, String rogerToken) {
                super(1);
                this.uploader = uploader;
                this.cloud = cloud;
                this.connectionError = connectionError;
                this.callback = callback;
                this.rogerToken = rogerToken;
            }

            public final void onTokensReceived(List<CloudAccessToken> tokens) {
                String serviceToken = uploader.pickAccessToken(tokens, cloud);
                
                // A missing token for this cloud is reported with the connection error chosen in
                // StateListener.
                if (serviceToken == null) {
                    uploader.showError(connectionError);
                    return;
                }

                CloudUploader cloudUploader;
                if (Intrinsics.areEqual(cloud, "OneDrive")) {
                    cloudUploader = new OneDriveUploader(serviceToken);
                } else if (Intrinsics.areEqual(cloud, "GoogleDrive")) {
                    cloudUploader = new GoogleDriveUploader(serviceToken);
                } else {
                    String message = "uploader for type " + cloud + " is not yet provided";
                    throw new NotImplementedError("An operation is not implemented: " + message);
                }
                
                // The cloud token has already gone into the uploader.
                callback.invoke(cloudUploader, rogerToken);
            }

            @Override
            public Unit invoke(List<CloudAccessToken> tokens) {
                onTokensReceived(tokens);
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Adapts the states call to the Function1 listener: any HTTP response, even an error status
     * with no body, calls the listener, passing null when the body or its result is missing.
     */
    static final class StateResponseCallback implements Callback<CloudStateResponse> {
        final Function1<? super List<CloudStateInfo>, Unit> callback;
        final PrintJobUploader uploader;

        StateResponseCallback(Function1<? super List<CloudStateInfo>, Unit> callback, PrintJobUploader uploader) {
            this.callback = callback;
            this.uploader = uploader;
        }

        @Override
        public void onResponse(Call<CloudStateResponse> call, Response<CloudStateResponse> response) {
            CloudStateResponse body = response.body();
            List<CloudStateInfo> stateList = null;
            if (body != null) {
                CloudStateResult result = body.getResult();
                if (result != null) {
                    stateList = result.getStates();
                }
            }
            callback.invoke(stateList);
        }

        @Override
        public void onFailure(Call<CloudStateResponse> call, Throwable t) {
            uploader.showError(ErrorCode.CONNECTION_ROGER);
        }
    }

    /**
     * Same adaptation as StateResponseCallback for the token list; a missing body or result
     * reaches TokenListener as null and becomes a connection error for the chosen cloud.
     */
    static final class TokenResponseCallback implements Callback<CloudTokenResponse> {
        final Function1<? super List<CloudAccessToken>, Unit> callback;
        final PrintJobUploader uploader;

        TokenResponseCallback(Function1<? super List<CloudAccessToken>, Unit> callback, PrintJobUploader uploader) {
            this.callback = callback;
            this.uploader = uploader;
        }

        @Override
        public void onResponse(Call<CloudTokenResponse> call, Response<CloudTokenResponse> response) {
            CloudTokenResponse body = response.body();
            List<CloudAccessToken> tokenList = null;
            if (body != null) {
                CloudTokenResult result = body.getResult();
                if (result != null) {
                    tokenList = result.getTokens();
                }
            }
            callback.invoke(tokenList);
        }

        @Override
        public void onFailure(Call<CloudTokenResponse> call, Throwable t) {
            uploader.showError(ErrorCode.CONNECTION_ROGER);
        }
    }

    /**
     * Bridges the cloud uploader's success callback to uploadToRoger, keeping the Roger token
     * needed for the backend request.
     */
    static final class ServiceItemListener extends Lambda<Unit> implements Function1<CloudServiceItem, Unit> {
        final PrintJobUploader uploader;
        final String rogerToken;

        ServiceItemListener(PrintJobUploader uploader, String rogerToken) {
            super(1);
            this.uploader = uploader;
            this.rogerToken = rogerToken;
        }

        public final void onItemUploaded(CloudServiceItem cloudServiceItem) {
            uploader.uploadToRoger(rogerToken, CollectionsKt.listOf(cloudServiceItem));
        }

        @Override
        public Unit invoke(CloudServiceItem cloudServiceItem) {
            onItemUploaded(cloudServiceItem);
            return Unit.INSTANCE;
        }
    }

    /**
     * Forwards an ErrorCode from the cloud uploader to showError, which cancels the job and shows
     * that error.
     */
    static final class ErrorListener extends Lambda<Unit> implements Function1<ErrorCode, Unit> {
        final PrintJobUploader uploader;

        ErrorListener(PrintJobUploader uploader) {
            super(1);
            this.uploader = uploader;
        }

        public final void onError(ErrorCode nativePrintError) {
            uploader.showError(nativePrintError);
        }

        @Override
        public Unit invoke(ErrorCode nativePrintError) {
            onError(nativePrintError);
            return Unit.INSTANCE;
        }
    }
}
