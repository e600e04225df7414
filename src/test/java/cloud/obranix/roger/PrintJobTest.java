package cloud.obranix.roger;

import static android.print.PrintAttributes.COLOR_MODE_COLOR;
import static android.print.PrintAttributes.COLOR_MODE_MONOCHROME;
import static android.print.PrintAttributes.DUPLEX_MODE_LONG_EDGE;
import static android.print.PrintAttributes.DUPLEX_MODE_NONE;
import static android.print.PrintJobInfo.STATE_CANCELED;
import static android.print.PrintJobInfo.STATE_COMPLETED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintJobInfo;

import cloud.obranix.roger.api.ApiClientProvider;
import cloud.obranix.roger.api.DriveApiClient;
import cloud.obranix.roger.notification.ErrorCode;

import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.DriveStub;
import stubs.OneDriveStub;
import stubs.RogerBackendStub;

/**
 * Prints through the service bound as the spooler binds it, with the cloud APIs pointed at the
 * stand-ins in stubs/ and the settings written as the app writes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcFdShadow.class)
public class PrintJobTest {
    /**
     * The stored login as JSON; its authResponse.accessToken is the same "roger-token" that setUp
     * gives RogerBackendStub.
     */
    static final String LOGIN = "{\"userNameOrEmailAddress\":\"ann@example.com\",\"password\":\"secret\",\"tenancyId\":1,"
            + "\"synchronized\":true,\"authResponse\":{\"accessToken\":\"roger-token\",\"refreshToken\":\"refresh\"}}";
    /**
     * The same login without authResponse, so there is no Roger token to send;
     * failuresCancelTheJobAndNotifyTheirError expects CONNECTION_ROGER from it.
     */
    static final String LOGIN_WITHOUT_TOKEN = "{\"userNameOrEmailAddress\":\"ann@example.com\",\"password\":\"secret\",\"tenancyId\":1,\"synchronized\":true}";
    /**
     * A4, colour, one-sided, 360 dpi and no margins, as Spooler.attributes builds it; the tests
     * print with it unless they test the options themselves.
     */
    static final PrintAttributes A4_COLOR = Spooler.attributes(MediaSize.ISO_A4, COLOR_MODE_COLOR, DUPLEX_MODE_NONE);
    /**
     * Only these bytes, 25 of them, which is the size the backend's job record must carry.
     */
    static final byte[] DOCUMENT = "%PDF-1.4 a small document".getBytes(StandardCharsets.UTF_8);

    /**
     * Made anew in setUp and closed in tearDown, so no test sees another's files, jobs or
     * sessions.
     */
    RogerBackendStub backend;
    OneDriveStub oneDrive;
    DriveStub drive;
    Spooler spooler;

    @Before
    public void setUp() throws Exception {
        backend = new RogerBackendStub("roger-token");
        oneDrive = new OneDriveStub("onedrive-token");
        drive = new DriveStub("drive-token");
        // Both URLs are static, so each setUp overwrites them with the new stubs' addresses.
        ApiClientProvider.setGraphUrl(oneDrive.url());
        DriveApiClient.setBaseUrl(drive.url());
        spooler = new Spooler();
    }

    @After
    public void tearDown() {
        backend.close();
        oneDrive.close();
        drive.close();
    }

    void connect(String oneDriveState, String driveState) {
        // Each cloud gets the token its own stub was made with; cloud() returns the backend stub,
        // so the calls chain.
        backend.cloud("OneDrive", "OneDrive", oneDriveState, "onedrive-token").cloud("GoogleDrive", "GoogleDrive", driveState, "drive-token");
    }

    void settings(String credentials, String host, String defaultCloud) {
        // clear() drops the keys of the previous call, and a null value is the same as removing
        // the key, which is how assertFailure leaves credentials, host or default cloud unset;
        // commit() writes synchronously before the print starts.
        spooler.service.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().clear()
                .putString("flutter.credentialsKey", credentials).putString("flutter.regionHostKey", host)
                .putString("flutter.defaultCloudKey", defaultCloud).commit();
    }

    NotificationManager notifications() {
        return (NotificationManager) spooler.service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    int print(String name, byte[] document, int copies, PrintAttributes attributes) throws Exception {
        // Clearing first leaves only this print's notifications for lastNotification to find.
        notifications().cancelAll();
        // Returns the job's state once it is neither queued nor started, or whatever it is after
        // 20 seconds.
        return spooler.print(spooler.job(name, document, copies, attributes));
    }

    /** The one notification shown, which each of a print's notifications replaces under its id. */
    Notification lastNotification() {
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    static Intent intentOf(Notification notification) {
        // The Intent saved in the notification's PendingIntent, which carries the extras the
        // tapped notification delivers.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    static String text(Notification notification) {
        // valueOf turns a missing text into "null", so the assertion fails with a readable value
        // instead of an exception.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static String parameter(JsonObject job, String name) {
        // getAsString reads a JSON number or string alike, so "2" matches either form; a missing
        // parameter name throws NullPointerException.
        return job.getAsJsonObject("printParameters").get(name).getAsString();
    }

    @Test
    public void smallDocumentIsUploadedToOneDriveAndRegistered() throws Exception {
        connect("Connected", "Connected");
        settings(LOGIN, backend.url(), "OneDrive");
        // Two copies of the A4 colour job, which must end COMPLETED.
        assertEquals(STATE_COMPLETED, print("My Report (v2).docx", DOCUMENT, 2, A4_COLOR));

        // The expected name shows the space becoming an underscore and the parentheses dropped,
        // while the .docx extension stays.
        assertArrayEquals(DOCUMENT, oneDrive.files.get("My_Report_v2.docx"));
        assertEquals(1, backend.jobs.size());
        JsonObject job = backend.jobs.get(0);
        assertEquals("OneDrive", job.get("location").getAsString());
        // The job's guid is the id OneDrive gave the uploaded item, not its file name.
        assertEquals(oneDrive.items.get("My_Report_v2.docx").get("id").getAsString(), job.get("guid").getAsString());
        // size is the document's byte count, here 25.
        assertEquals(DOCUMENT.length, job.get("size").getAsInt());
        assertEquals("2", parameter(job, "copies"));
        // Colour maps to "1" and one-sided to "0"; monochrome and long-edge are covered in
        // printOptionsFollowTheJobsAttributes.
        assertEquals("1", parameter(job, "color"));
        assertEquals("0", parameter(job, "duplex"));
        assertEquals("A4", parameter(job, "paper"));

        Notification notification = lastNotification();
        assertEquals("Uploading finished", text(notification));
        Intent intent = intentOf(notification);
        // Tapping opens MainActivity, and its jobId extra equals the jobId of the job the backend
        // recorded.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(job.get("jobId").getAsString(), intent.getStringExtra("jobId"));
    }

    @Test
    public void largeDocumentGoesThroughAnUploadSession() throws Exception {
        connect("Connected", "Connected");
        settings(LOGIN, backend.url(), "OneDrive");
        byte[] large = new byte[4194301];
        // The last byte is the only non-zero one, so a dropped or misplaced final piece changes
        // the array and fails the comparison.
        large[large.length - 1] = 7;
        assertEquals(STATE_COMPLETED, print("large.pdf", large, 1, A4_COLOR));

        // The bytes OneDriveStub stored for the file must equal the whole document, byte for byte.
        assertArrayEquals(large, oneDrive.files.get("large.pdf"));
        assertEquals(large.length, backend.jobs.get(0).get("size").getAsInt());
        assertEquals("Uploading finished", text(lastNotification()));
    }

    @Test
    public void googleDriveFoldersAreMadeOnceAndHoldTheDocuments() throws Exception {
        connect("Connected", "Connected");
        settings(LOGIN, backend.url(), "GoogleDrive");
        // The second print must find the folders the first one made instead of making new ones,
        // which the count of two below checks.
        assertEquals(STATE_COMPLETED, print("first.pdf", DOCUMENT, 1, A4_COLOR));
        assertEquals(STATE_COMPLETED, print("second.pdf", DOCUMENT, 1, A4_COLOR));

        // Folders are told apart from documents by the Drive folder MIME type; files keeps
        // creation order, so the outer folder comes first.
        List<JsonObject> folders = drive.files.stream()
                .filter(file -> file.get("mimeType") != null && file.get("mimeType").getAsString().equals("application/vnd.google-apps.folder"))
                .collect(Collectors.toList());
        assertEquals(2, folders.size());
        assertEquals("MyQ Roger", folders.get(0).get("name").getAsString());
        // The outer folder is made under the literal parent "root".
        assertEquals("root", folders.get(0).getAsJsonArray("parents").get(0).getAsString());
        assertEquals("Print", folders.get(1).get("name").getAsString());
        // Print sits inside the outer folder: its parent is that folder's id.
        assertEquals(folders.get(0).get("id"), folders.get(1).getAsJsonArray("parents").get(0));

        // The last file made is the second document, since both folders came earlier and nothing
        // was made after it.
        JsonObject second = drive.files.get(drive.files.size() - 1);
        assertEquals("second.pdf", second.get("name").getAsString());
        assertEquals(folders.get(1).get("id"), second.getAsJsonArray("parents").get(0));
        // contents is keyed by the id that the resumable upload's PUT gave the file.
        assertArrayEquals(DOCUMENT, drive.contents.get(second.get("id").getAsString()));
        assertEquals(2, backend.jobs.size());
        assertEquals("GoogleDrive", backend.jobs.get(1).get("location").getAsString());
        assertEquals(second.get("id").getAsString(), backend.jobs.get(1).get("guid").getAsString());
    }

    @Test
    public void fileNamesAreSanitized() throws Exception {
        connect("Connected", "Connected");
        settings(LOGIN, backend.url(), "OneDrive");
        print("photo.jpg", DOCUMENT, 1, A4_COLOR);
        print("???", DOCUMENT, 1, A4_COLOR);
        // Sorting makes the comparison independent of the map's order; "???" is expected to become
        // file_to_print.pdf, and photo.jpg to keep its extension and gain .pdf.
        assertEquals(List.of("file_to_print.pdf", "photo.jpg.pdf"), oneDrive.files.keySet().stream().sorted().collect(Collectors.toList()));
    }

    @Test
    public void printOptionsFollowTheJobsAttributes() throws Exception {
        connect("Connected", "Connected");
        settings(LOGIN, backend.url(), "OneDrive");
        // The first print changes every option from the A4 default; the second keeps colour and
        // one-sided but asks for A6.
        print("a5.pdf", DOCUMENT, 3, Spooler.attributes(MediaSize.ISO_A5, COLOR_MODE_MONOCHROME, DUPLEX_MODE_LONG_EDGE));
        print("a6.pdf", DOCUMENT, 1, Spooler.attributes(MediaSize.ISO_A6, COLOR_MODE_COLOR, DUPLEX_MODE_NONE));

        JsonObject a5 = backend.jobs.get(0);
        assertEquals("3", parameter(a5, "copies"));
        assertEquals("0", parameter(a5, "color"));
        assertEquals("1", parameter(a5, "duplex"));
        assertEquals("A5", parameter(a5, "paper"));
        // A size that is not mapped falls back to A4.
        assertEquals("A4", parameter(backend.jobs.get(1), "paper"));
    }

    @Test
    public void withoutADefaultTheFirstConnectedCloudIsUsed() throws Exception {
        // OneDrive is Disconnected and no default cloud is stored, so GoogleDrive, the only
        // connected one, must get the document.
        connect("Disconnected", "Connected");
        settings(LOGIN, backend.url(), null);
        assertEquals(STATE_COMPLETED, print("report.pdf", DOCUMENT, 1, A4_COLOR));
        assertEquals("GoogleDrive", backend.jobs.get(0).get("location").getAsString());
    }

    /**
     * Writes the given settings, prints report.pdf, then checks the final state and that the
     * single notification shows the error's string resource and carries its ordinal as errorType;
     * -1 is what a missing extra gives, which no ordinal equals.
     */
    void assertFailure(ErrorCode error, int state, String credentials, String host, String defaultCloud, byte[] document) throws Exception {
        settings(credentials, host, defaultCloud);
        assertEquals(state, print("report.pdf", document, 1, A4_COLOR));
        Notification notification = lastNotification();
        assertEquals(spooler.service.getString(error.getMessageResId()), text(notification));
        assertEquals(error.ordinal(), intentOf(notification).getIntExtra("errorType", -1));
    }

    @Test
    public void failuresCancelTheJobAndNotifyTheirError() throws Exception {
        // GoogleDrive is Disconnected on the main backend for the first four cases.
        connect("Connected", "Disconnected");
        // No credentials and no host at all.
        assertFailure(ErrorCode.CONNECTION_ROGER, STATE_CANCELED, null, null, null, DOCUMENT);
        assertFailure(ErrorCode.CONNECTION_ROGER, STATE_CANCELED, LOGIN_WITHOUT_TOKEN, backend.url(), null, DOCUMENT);
        // The default cloud is GoogleDrive, which is Disconnected, so the job is cancelled with
        // the Google Drive connection error.
        assertFailure(ErrorCode.CONNECTION_GOOGLE_DRIVE, STATE_CANCELED, LOGIN, backend.url(), "GoogleDrive", DOCUMENT);
        // The backend refuses an empty document after the print job was marked complete.
        assertFailure(ErrorCode.UPLOADING_ROGER, STATE_COMPLETED, LOGIN, backend.url(), "OneDrive", new byte[0]);
        // Two more backends with their own cloud lists, closed by try-with-resources once their
        // cases end.
        try (RogerBackendStub disconnected = new RogerBackendStub("roger-token");
             RogerBackendStub stale = new RogerBackendStub("roger-token")) {
            disconnected.cloud("OneDrive", "OneDrive", "Disconnected", "onedrive-token");
            // The only cloud is Disconnected and no default is set, so no cloud can take the
            // document.
            assertFailure(ErrorCode.NO_CLOUD_SERVICE, STATE_CANCELED, LOGIN, disconnected.url(), null, DOCUMENT);
            // OneDrive is Connected but has no token, and GoogleDrive's token differs from the
            // "drive-token" DriveStub was made with.
            stale.cloud("OneDrive", "OneDrive", "Connected", null).cloud("GoogleDrive", "GoogleDrive", "Connected", "expired-token");
            // A missing OneDrive token is expected to show as a connection error.
            assertFailure(ErrorCode.CONNECTION_ONE_DRIVE, STATE_CANCELED, LOGIN, stale.url(), "OneDrive", DOCUMENT);
            // A wrong Google Drive token is expected to show as an upload error instead.
            assertFailure(ErrorCode.UPLOADING_GOOGLE_DRIVE, STATE_CANCELED, LOGIN, stale.url(), "GoogleDrive", DOCUMENT);
        }
        // None of the cases left a job on the main backend, not even the empty document it
        // refused.
        assertEquals(0, backend.jobs.size());
    }

    @Test
    public void uploadingIsShownUntilTheUnreachableBackendsErrorReplacesIt() throws Exception {
        // The channel exists before any print, so creating and binding the service is enough to
        // make it.
        assertEquals("Roger", notifications().getNotificationChannel("MYQ_PRINTING_CHANNEL_ID").getName());
        // The job is queued by hand below rather than through print, so the notification can be
        // read while the upload is still waiting.
        PrintJobInfo job = spooler.job("report.pdf", DOCUMENT, 1, A4_COLOR);
        // A backend that takes the connection and never answers, then goes away.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket took a free port with a backlog of one, so the connection completes at
            // the operating system level though nothing ever reads or answers.
            settings(LOGIN, "http://127.0.0.1:" + silent.getLocalPort(), null);
            spooler.binder.onPrintJobQueued(job);
            // One idle runs the queued call far enough to post the uploading notification, while
            // the request stays blocked on the silent socket.
            Spooler.idle();
            Notification uploading = lastNotification();
            assertEquals("Uploading…", text(uploading));
            assertTrue(uploading.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        }
        // Leaving the try closed the socket, so the waiting request fails and the job must end
        // cancelled within await's 20 seconds.
        assertEquals(STATE_CANCELED, spooler.await(job));
        Notification error = lastNotification();
        // The error replaced the uploading notification, so lastNotification still finds exactly
        // one.
        assertEquals("Could not connect to Roger", text(error));
        assertEquals(ErrorCode.CONNECTION_ROGER.ordinal(), intentOf(error).getIntExtra("errorType", -1));
    }

    @Test
    public void cancelRequestCancelsTheJob() throws Exception {
        PrintJobInfo job = spooler.job("report.pdf", DOCUMENT, 1, A4_COLOR);
        // A job that was only created, never queued, is cancelled with no settings written.
        spooler.binder.requestCancelPrintJob(job);
        Spooler.idle();
        // The spooler's setPrintJobState updates this same object, so its state can be read
        // directly.
        assertEquals(STATE_CANCELED, job.getState());
    }
}
