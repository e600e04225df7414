/*
 * The print spooler's side of the binding, as Android runs it: it binds RogerPrintService, keeps
 * the jobs it queues and applies the states the service sets, writes each job's document to the
 * descriptor the service asks it to fill, and collects the printers the service adds.
 */
package cloud.obranix.roger;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import cloud.obranix.roger.printing.RogerPrintService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Extends the client stub, so the service's callbacks arrive here as plain Java calls in the same
 * process; tests read printers and the jobs' states from it.
 */
public final class Spooler extends IPrintServiceClient.Stub {
    /**
     * setupService creates the service and runs its onCreate under Robolectric.
     */
    public final RogerPrintService service = Robolectric.setupService(RogerPrintService.class);
    /**
     * Binding with the print service action gives the service's binder; asInterface finds the
     * local stub behind it and returns that object, so calls are not parceled.
     */
    public final IPrintService binder = IPrintService.Stub.asInterface(service.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
    public final List<PrinterInfo> printers = new ArrayList<>();
    /**
     * Jobs and documents are keyed by PrintJobId, which the service passes back in each callback.
     */
    private final Map<PrintJobId, PrintJobInfo> jobs = new HashMap<>();
    private final Map<PrintJobId, byte[]> documents = new HashMap<>();

    public Spooler() throws Exception {
        binder.setClient(this);
        // PrintService handles binder calls on its main-thread handler, so setClient only takes
        // effect once the looper is idled.
        idle();
    }

    public static void idle() {
        // Runs every task due on the paused main looper, including callbacks that network threads
        // posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static PrintAttributes attributes(PrintAttributes.MediaSize size, int colorMode, int duplexMode) {
        // Every attribute is set, and the 360 dpi resolution matches the one the service
        // advertises.
        return new PrintAttributes.Builder().setMediaSize(size).setColorMode(colorMode).setDuplexMode(duplexMode)
                .setResolution(new PrintAttributes.Resolution("Default", "Default", 360, 360))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
    }

    /** A job in the queued state, as the spooler hands it to the service. */
    public PrintJobInfo job(String name, byte[] document, int copies, PrintAttributes attributes) {
        PrintJobInfo info = new PrintJobInfo();
        // Each new PrintJobId is unique, so jobs never collide in the maps.
        info.setId(new PrintJobId());
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setCopies(copies);
        info.setAttributes(attributes);
        info.setDocumentInfo(new PrintDocumentInfo.Builder(name).build());
        // Stored before returning so that getPrintJobInfo, setPrintJobState and writePrintJobData
        // can find the job and its document.
        jobs.put(info.getId(), info);
        documents.put(info.getId(), document);
        return info;
    }

    public int print(PrintJobInfo job) throws Exception {
        // The service takes the job up asynchronously; await then waits for the outcome.
        binder.onPrintJobQueued(job);
        return await(job);
    }

    /** Idles the main looper until the job is no longer queued or started (20 s at most). */
    public int await(PrintJobInfo job) throws Exception {
        // Sleeping between idles lets network threads answer and post their callbacks before the
        // state is checked again.
        long end = System.currentTimeMillis() + 20000;
        do {
            idle();
            Thread.sleep(5);
        } while ((job.getState() == PrintJobInfo.STATE_QUEUED || job.getState() == PrintJobInfo.STATE_STARTED) && System.currentTimeMillis() < end);
        // A last idle runs whatever was posted after the final check.
        idle();
        return job.getState();
    }

    @Override
    public List<PrintJobInfo> getPrintJobInfos() {
        // A copy, so the service cannot change the spooler's map through the list.
        return new ArrayList<>(jobs.values());
    }

    @Override
    public PrintJobInfo getPrintJobInfo(PrintJobId id) {
        return jobs.get(id);
    }

    @Override
    public boolean setPrintJobState(PrintJobId id, int state, String error) {
        // The state is set on the stored object, the same one job() returned, so tests see it; the
        // error text is dropped.
        jobs.get(id).setState(state);
        return true;
    }

    @Override
    public boolean setPrintJobTag(PrintJobId id, String tag) {
        // Tags are accepted but not kept.
        return true;
    }

    @Override
    public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
        // The service's side closes the descriptor.
        try {
            // The whole document goes out in one write; an IOException is rethrown unchecked
            // because the interface method does not declare it.
            new FileOutputStream(fd.getFileDescriptor()).write(documents.get(id));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Progress and status reports are ignored; the tests look only at final states and
     * notifications.
     */
    @Override
    public void setProgress(PrintJobId id, float progress) {
    }

    @Override
    public void setStatus(PrintJobId id, CharSequence status) {
    }

    @Override
    public void setStatusRes(PrintJobId id, int res, CharSequence appPackageName) {
    }

    @Override
    public void onPrintersAdded(ParceledListSlice added) {
        // Appends without replacing by id, so a printer added twice is listed twice.
        printers.addAll(added.getList());
    }

    @Override
    public void onPrintersRemoved(ParceledListSlice removed) {
    }

    @Override
    public void onCustomPrinterIconLoaded(PrinterId id, Icon icon) {
    }
}
