/*
 * Pairs a Drive upload result with its source job so the two can be turned into a PrintableJob for
 * printing.
 */
package cloud.obranix.roger.onedrive;

import cloud.obranix.roger.model.CloudServiceItem;
import cloud.obranix.roger.model.JobFile;
import cloud.obranix.roger.model.PrintableJob;
import cloud.obranix.roger.model.google_drive.GoogleDriveFile;

import java.util.Map;

public final class GoogleDriveItem implements CloudServiceItem {
    final GoogleDriveFile file;
    final JobFile jobFile;

    GoogleDriveItem(GoogleDriveFile file, JobFile jobFile) {
        this.file = file;
        this.jobFile = jobFile;
    }

    @Override
    public PrintableJob toPrintableJob(Map<String, String> userParams) {
        // The size is the job's byte count rather than a Drive field. A null Drive id becomes an
        // empty string.
        return new PrintableJob("", "GoogleDrive", file.getName(), jobFile.getBytes().length, (file.getId() != null) ? file.getId() : "", userParams);
    }
}
