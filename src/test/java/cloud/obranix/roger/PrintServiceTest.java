/*
 * Binds RogerPrintService through the Spooler and checks that discovery reports the Roger printer
 * without capabilities, and that state tracking reports it again with them.
 */
package cloud.obranix.roger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterInfo;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrintServiceTest {
    @Test
    public void discoveryAddsRogerAndStateTrackingGivesItsCapabilities() throws Exception {
        Spooler spooler = new Spooler();
        spooler.binder.createPrinterDiscoverySession();
        spooler.binder.startPrinterDiscovery(new ArrayList<>());
        Spooler.idle();
        // Discovery adds exactly one printer.
        assertEquals(1, spooler.printers.size());
        PrinterInfo printer = spooler.printers.get(0);
        assertEquals("Roger", printer.getName());
        assertNull(printer.getCapabilities());

        spooler.binder.startPrinterStateTracking(printer.getId());
        Spooler.idle();
        // State tracking adds the same printer again, now with capabilities; Spooler appends every
        // add, so it appears as a second entry.
        assertEquals(2, spooler.printers.size());
        PrinterCapabilitiesInfo capabilities = spooler.printers.get(1).getCapabilities();
        PrintAttributes defaults = capabilities.getDefaults();
        // Eight media sizes with A4 the default, and a single 360 dpi resolution.
        assertEquals(8, capabilities.getMediaSizes().size());
        assertEquals(PrintAttributes.MediaSize.ISO_A4, defaults.getMediaSize());
        assertEquals(1, capabilities.getResolutions().size());
        assertEquals(360, defaults.getResolution().getHorizontalDpi());
        // Colour and duplex modes are bit flags, so the supported sets are compared as ORed masks.
        assertEquals(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, capabilities.getColorModes());
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, defaults.getColorMode());
        assertEquals(PrintAttributes.DUPLEX_MODE_LONG_EDGE | PrintAttributes.DUPLEX_MODE_SHORT_EDGE | PrintAttributes.DUPLEX_MODE_NONE, capabilities.getDuplexModes());
    }
}
