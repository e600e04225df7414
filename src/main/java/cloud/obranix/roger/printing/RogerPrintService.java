/*
 * Acts as the Android print service entry point. The system asks it for printer discovery sessions
 * and hands it queued print jobs, which it passes together with itself to a PrintJobUploader.
 * Cancel requests go straight to the job.
 */
package cloud.obranix.roger.printing;

import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import cloud.obranix.roger.R;

/**
 * This class acts as android print service.
 */
public final class RogerPrintService extends PrintService {

    /**
     * The display name is read from the myq_roger string resource, so it follows the device
     * locale.
     */
    public String getServiceName() {
        return getString(R.string.myq_roger);
    }

    /**
     * Registers the channel that Notifier posts on, named by the service's display name.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder("MYQ_PRINTING_CHANNEL_ID", NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(getServiceName()).build());
    }

    /**
     * Callback indicating a printer discovery session should be created.
     *
     * @return The printer discovery session.
     */
    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        return new RogerDiscoverySession(this);
    }

    /**
     * Callback indicating a request to print a file.
     *
     * @param printJob The print job to print.
     */
    @Override
    protected void onPrintJobQueued(PrintJob printJob) {
        if (printJob != null) {
            // Passes the service itself alongside the job. A null job is ignored without error.
            new PrintJobUploader(printJob, this).start();
        }
    }

    /**
     * Callback requesting from this service to cancel a print job that
     * it received via {@link #onPrintJobQueued(PrintJob)}.
     *
     * @param printJob The print job to cancel.
     */
    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        if (printJob != null) {
            printJob.cancel();
        }
    }
}
