package cloud.obranix.roger;

import static android.print.PrintAttributes.COLOR_MODE_COLOR;
import static android.print.PrintAttributes.COLOR_MODE_MONOCHROME;
import static android.print.PrintAttributes.DUPLEX_MODE_LONG_EDGE;
import static android.print.PrintAttributes.DUPLEX_MODE_NONE;
import static android.print.PrintJobInfo.STATE_COMPLETED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;

import cloud.obranix.roger.api.ApiClientProvider;
import cloud.obranix.roger.api.DriveApiClient;

import com.google.gson.JsonObject;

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
    static final String LOGIN = "{\"userNameOrEmailAddress\":\"ann@example.com\",\"password\":\"secret\",\"tenancyId\":1,"
            + "\"synchronized\":true,\"authResponse\":{\"accessToken\":\"roger-token\",\"refreshToken\":\"refresh\"}}";
    static final PrintAttributes A4_COLOR = Spooler.attributes(MediaSize.ISO_A4, COLOR_MODE_COLOR, DUPLEX_MODE_NONE);
    static final byte[] DOCUMENT = "%PDF-1.4 a small document".getBytes(StandardCharsets.UTF_8);

    RogerBackendStub backend;
    OneDriveStub oneDrive;
    DriveStub drive;
    Spooler spooler;

    @Before
    public void setUp() throws Exception {
        backend = new RogerBackendStub("roger-token");
        oneDrive = new OneDriveStub("onedrive-token");
        drive = new DriveStub("drive-token");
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
        backend.cloud("OneDrive", "OneDrive", oneDriveState, "onedrive-token").cloud("GoogleDrive", "GoogleDrive", driveState, "drive-token");
    }

    void settings(String credentials, String host, String defaultCloud) {
        SharedPreferences.Editor editor = spooler.service.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit();
        editor.putString("flutter.credentialsKey", credentials).putString("flutter.regionHostKey", host);
        if (defaultCloud != null) {
            editor.putString("flutter.defaultCloudKey", defaultCloud);
        }
        editor.commit();
    }

    int print(String name, byte[] document, int copies, PrintAttributes attributes) throws Exception {
        return spooler.print(spooler.job(name, document, copies, attributes));
    }

    /** The one notification shown, which each print's notifications replace under its id. */
    Notification lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) spooler.service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.get(all.size() - 1);
    }

    static Intent intentOf(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static String parameter(JsonObject job, String name) {
        return job.getAsJsonObject("printParameters").get(name).getAsString();
    }

    @Test
    public void smallDocumentIsUploadedToOneDriveAndRegistered() throws Exception {
        connect("Connected", "Connected");
        settings(LOGIN, backend.url(), "OneDrive");
        assertEquals(STATE_COMPLETED, print("My Report (v2).docx", DOCUMENT, 2, A4_COLOR));

        assertArrayEquals(DOCUMENT, oneDrive.files.get("My_Report_v2.docx"));
        assertEquals(1, backend.jobs.size());
        JsonObject job = backend.jobs.get(0);
        assertEquals("OneDrive", job.get("location").getAsString());
        assertEquals(oneDrive.items.get("My_Report_v2.docx").get("id").getAsString(), job.get("guid").getAsString());
        assertEquals(DOCUMENT.length, job.get("size").getAsInt());
        assertEquals("2", parameter(job, "copies"));
        assertEquals("1", parameter(job, "color"));
        assertEquals("0", parameter(job, "duplex"));
        assertEquals("A4", parameter(job, "paper"));

        Notification notification = lastNotification();
        assertEquals("Uploading finished", text(notification));
        Intent intent = intentOf(notification);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(job.get("jobId").getAsString(), intent.getStringExtra("jobId"));
    }

    @Test
    public void largeDocumentGoesThroughAnUploadSession() throws Exception {
        connect("Connected", "Connected");
        settings(LOGIN, backend.url(), "OneDrive");
        byte[] large = new byte[4194301];
        large[large.length - 1] = 7;
        assertEquals(STATE_COMPLETED, print("large.pdf", large, 1, A4_COLOR));

        assertArrayEquals(large, oneDrive.files.get("large.pdf"));
        assertEquals(large.length, backend.jobs.get(0).get("size").getAsInt());
        assertEquals("Uploading finished", text(lastNotification()));
    }

    @Test
    public void googleDriveFoldersAreMadeOnceAndHoldTheDocuments() throws Exception {
        connect("Connected", "Connected");
        settings(LOGIN, backend.url(), "GoogleDrive");
        assertEquals(STATE_COMPLETED, print("first.pdf", DOCUMENT, 1, A4_COLOR));
        assertEquals(STATE_COMPLETED, print("second.pdf", DOCUMENT, 1, A4_COLOR));

        List<JsonObject> folders = drive.files.stream()
                .filter(file -> file.get("mimeType") != null && file.get("mimeType").getAsString().equals("application/vnd.google-apps.folder"))
                .collect(Collectors.toList());
        assertEquals(2, folders.size());
        assertEquals("MyQ Roger", folders.get(0).get("name").getAsString());
        assertEquals("root", folders.get(0).getAsJsonArray("parents").get(0).getAsString());
        assertEquals("Print", folders.get(1).get("name").getAsString());
        assertEquals(folders.get(0).get("id"), folders.get(1).getAsJsonArray("parents").get(0));

        JsonObject second = drive.files.get(drive.files.size() - 1);
        assertEquals("second.pdf", second.get("name").getAsString());
        assertEquals(folders.get(1).get("id"), second.getAsJsonArray("parents").get(0));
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
        assertEquals(List.of("file_to_print.pdf", "photo.jpg.pdf"), oneDrive.files.keySet().stream().sorted().collect(Collectors.toList()));
    }

    @Test
    public void printOptionsFollowTheJobsAttributes() throws Exception {
        connect("Connected", "Connected");
        settings(LOGIN, backend.url(), "OneDrive");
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
        connect("Disconnected", "Connected");
        settings(LOGIN, backend.url(), null);
        assertEquals(STATE_COMPLETED, print("report.pdf", DOCUMENT, 1, A4_COLOR));
        assertEquals("GoogleDrive", backend.jobs.get(0).get("location").getAsString());
    }
}
