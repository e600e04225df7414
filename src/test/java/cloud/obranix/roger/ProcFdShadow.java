/*
 * Robolectric has no dup(2): ParcelFileDescriptor.fromFd, which PrintJobUploader.readDocument
 * calls, comes back on descriptor 0. This shadow opens the same file again, read-only, through
 * /proc/self/fd, as the system call would give a second descriptor of it.
 */
package cloud.obranix.roger;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ProcFdShadow extends ShadowParcelFileDescriptor {
    @Implementation
    protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
        return ParcelFileDescriptor.open(new File("/proc/self/fd/" + fd), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
