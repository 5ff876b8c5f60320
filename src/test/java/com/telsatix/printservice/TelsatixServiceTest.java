package com.telsatix.printservice;

import static com.telsatix.printservice.PrintServerPeer.waitFor;
import static org.junit.Assert.assertEquals;

import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TelsatixServiceTest {

    /** Runs the print service's printer discovery, as the print system does, until printers come. */
    static List<PrinterInfo> discoverPrinters() throws InterruptedException {
        TelsatixService service = Robolectric.setupService(TelsatixService.class);
        PrinterDiscoverySession session = service.onCreatePrinterDiscoverySession();
        session.onStartPrinterDiscovery(new ArrayList<>());
        waitFor(() -> !session.getPrinters().isEmpty());
        return session.getPrinters();
    }

    static List<String> discoverPrinterNames() throws InterruptedException {
        List<String> names = new ArrayList<>();
        for (PrinterInfo printer : discoverPrinters()) names.add(printer.getName());
        return names;
    }
}
