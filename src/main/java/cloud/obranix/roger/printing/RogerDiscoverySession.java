/*
 * Advertises one printer to the Android print framework, named after the owning print service, and
 * describes what it can print. Discovery adds that printer with only an id, a name and an idle
 * status. When the framework starts tracking a printer, the printer is added again, this time with
 * a full capability set. The service supplies the name, which is read once at construction, and
 * the printer id. The other lifecycle callbacks do nothing.
 */
package cloud.obranix.roger.printing;

import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;

import java.util.ArrayList;
import java.util.List;

public final class RogerDiscoverySession extends android.printservice.PrinterDiscoverySession {
    private final RogerPrintService printService;
    private final String printerName;

    public RogerDiscoverySession(RogerPrintService printService) {
        this.printService = printService;
        // Read only once; every printer this session reports carries this value as its name.
        this.printerName = printService.getServiceName();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> printerList) {
        // An empty service name means nothing is added, so the discovery list stays empty.
        if (!printerName.isEmpty()) {
            // No capabilities are attached here; within this session they are added only in
            // onStartPrinterStateTracking.
            PrinterInfo info = new PrinterInfo.Builder(printService.generatePrinterId(printerName), printerName, PrinterInfo.STATUS_IDLE).build();
            List<PrinterInfo> list = new ArrayList<>();
            list.add(info);
            this.addPrinters(list);
        }
    }

    @Override
    public void onStopPrinterDiscovery() {
    }

    @Override
    public void onValidatePrinters(List<PrinterId> printerIds) {
    }

    @Override
    public void onStartPrinterStateTracking(PrinterId printerId) {
        // The session's own name is used whatever id is passed in. Adding a printer again under
        // the same id updates the info added during discovery.
        PrinterInfo.Builder builder = new PrinterInfo.Builder(printerId, printerName, PrinterInfo.STATUS_IDLE);
        PrinterCapabilitiesInfo.Builder capBuilder = new PrinterCapabilitiesInfo.Builder(printerId);

        // A4 is the only size marked as default; the other seven are offered but not preselected.
        capBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_A4, true);
        capBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_A3, false);
        capBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_A5, false);
        capBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_B4, false);
        capBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_B5, false);
        capBuilder.addMediaSize(PrintAttributes.MediaSize.NA_LEDGER, false);
        capBuilder.addMediaSize(PrintAttributes.MediaSize.NA_LEGAL, false);
        capBuilder.addMediaSize(PrintAttributes.MediaSize.NA_LETTER, false);

        // A single resolution of 360 by 360, marked as the default.
        capBuilder.addResolution(new PrintAttributes.Resolution("Default","Default", 360, 360), true);

        // Both color and monochrome are allowed, and color is the default.
        capBuilder.setColorModes(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_COLOR);

        capBuilder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);

        // Duplex modes can only be set from API level 23, so older devices report no duplex
        // options.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            capBuilder.setDuplexModes(PrintAttributes.DUPLEX_MODE_LONG_EDGE | PrintAttributes.DUPLEX_MODE_SHORT_EDGE | PrintAttributes.DUPLEX_MODE_NONE, PrintAttributes.DUPLEX_MODE_NONE);
        }
        builder = builder.setCapabilities(capBuilder.build());
        PrinterInfo info = builder.build();

        List<PrinterInfo> list = new ArrayList<>();
        list.add(info);
        this.addPrinters(list);
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId) {
    }
}
