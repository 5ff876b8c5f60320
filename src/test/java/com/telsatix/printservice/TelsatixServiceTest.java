/*
 * Drives the print service under Robolectric against a local print server started per test,
 * checking what discovery and printing produce. discoverPrinters runs discovery on a fresh
 * service, and its results feed the capability tests and supply the printer id for the successful
 * print test. printJob fakes the print system's side of a job with a proxy client that holds the
 * job's info and hands out the document. Each printing test queues that job on a service and
 * waits, through the job's state, for a final outcome: completed, cancelled or failed.
 */
package com.telsatix.printservice;

import static com.telsatix.printservice.PrintServerPeer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintJob;
import android.printservice.PrinterDiscoverySession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TelsatixServiceTest {
    /**
     * The exact bytes the print test expects to find in the server's output file.
     */
    private static final byte[] DOCUMENT = "%PDF-1.4 a document to print".getBytes(StandardCharsets.US_ASCII);

    /** Runs the print service's printer discovery, as the print system does, until printers come. */
    static List<PrinterInfo> discoverPrinters() throws InterruptedException {
        // A new service per call, so no discovery state carries over between calls or tests.
        TelsatixService service = Robolectric.setupService(TelsatixService.class);
        PrinterDiscoverySession session = service.onCreatePrinterDiscoverySession();
        // An empty list gives the session no printers to prioritise.
        session.onStartPrinterDiscovery(new ArrayList<>());
        // Discovery runs off this thread, so this polls until the session holds at least one
        // printer.
        waitFor(() -> !session.getPrinters().isEmpty());
        return session.getPrinters();
    }

    static List<String> discoverPrinterNames() throws InterruptedException {
        List<String> names = new ArrayList<>();
        for (PrinterInfo printer : discoverPrinters()) names.add(printer.getName());
        return names;
    }

    @Test
    public void discoveryAddsEachPrinterWithTheServersSizesAndResolutions() throws Exception {
        // The spec marks A4 and 600x600 as defaults with a trailing star, while Letter comes
        // first; the asserts below check both the order and the chosen defaults.
        try (PrintServerPeer ignored = new PrintServerPeer("Office Laser|Letter:8500x11000,A4:8268x11693*|300x300,600x600*")) {
            List<PrinterInfo> printers = discoverPrinters();
            assertEquals(1, printers.size());
            // The printer's description is expected to be the address of the server that reported
            // it.
            assertEquals("127.0.0.1", printers.get(0).getDescription());
            PrinterCapabilitiesInfo capabilities = printers.get(0).getCapabilities();
            assertEquals(2, capabilities.getMediaSizes().size());
            assertEquals("Letter", capabilities.getMediaSizes().get(0).getLabel(null));
            assertEquals(8500, capabilities.getMediaSizes().get(0).getWidthMils());
            assertEquals("A4", capabilities.getDefaults().getMediaSize().getLabel(null));
            assertEquals(2, capabilities.getResolutions().size());
            assertEquals(600, capabilities.getDefaults().getResolution().getHorizontalDpi());
        }
    }

    @Test
    public void withoutADefaultTheFirstSizeAndResolutionAreDefaultAndZeroDpiIsLeftOut() throws Exception {
        // No entry is starred, and the first resolution has a horizontal dpi of zero.
        try (PrintServerPeer ignored = new PrintServerPeer("Office Laser|Letter:8500x11000,A5:5830x8270|0x300,600x1200")) {
            PrinterCapabilitiesInfo capabilities = discoverPrinters().get(0).getCapabilities();
            assertEquals("Letter", capabilities.getDefaults().getMediaSize().getLabel(null));
            // Only 600x1200 is left after 0x300 is dropped, yet its id is R2, which matches its
            // position in the server's list rather than in the kept list.
            assertEquals(1, capabilities.getResolutions().size());
            assertEquals("R2", capabilities.getDefaults().getResolution().getId());
            assertEquals(1200, capabilities.getDefaults().getResolution().getVerticalDpi());
        }
    }

    @Test
    public void aNamesOnlyServerGetsTheDefaultSizesAndThreeHundredDpi() throws Exception {
        // A bare name with no sizes or resolutions.
        try (PrintServerPeer ignored = new PrintServerPeer("Old Printer")) {
            PrinterCapabilitiesInfo capabilities = discoverPrinters().get(0).getCapabilities();
            // The service fills in 33 sizes of its own, with A4 as the default.
            assertEquals(33, capabilities.getMediaSizes().size());
            assertEquals(PrintAttributes.MediaSize.ISO_A4, capabilities.getDefaults().getMediaSize());
            assertEquals(1, capabilities.getResolutions().size());
            assertEquals(300, capabilities.getDefaults().getResolution().getVerticalDpi());
        }
    }

    /** A print job as the print system hands it to the service, with the document as its data. */
    private static PrintJob printJob(TelsatixService service, PrinterId printer, byte[] document) {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setPrinterId(printer);
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setLabel("Letter to print");
        info.setCopies(2);
        info.setAttributes(new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build());
        info.setDocumentInfo(new PrintDocumentInfo.Builder("letter.pdf").build());
        // The proxy stands in for the print system: the service reads the job's info, changes its
        // state and pulls the document through it.
        IPrintServiceClient client = (IPrintServiceClient) Proxy.newProxyInstance(IPrintServiceClient.class.getClassLoader(),
                new Class<?>[]{IPrintServiceClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getPrintJobInfo":
                            return info;
                        case "setPrintJobState":
                            // args[1] is the new state; writing it into info lets the job's
                            // isStarted, isCompleted and other state checks see each change the
                            // service makes.
                            info.setState((Integer) args[1]);
                            return true;
                        case "writePrintJobData":
                            // Writes the whole document to the descriptor the service passes,
                            // which is where the service reads the job's data.
                            new FileOutputStream(((ParcelFileDescriptor) args[0]).getFileDescriptor()).write(document);
                            return null;
                        default:
                            // Any other call is answered with false or null so the service can
                            // keep going.
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        // PrintJob has no constructor that app code can reach, so it is built by reflection with
        // the same context, info and client the print system would supply.
        return ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(android.content.Context.class, service),
                ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(IPrintServiceClient.class, client));
    }

    @Test
    public void aQueuedJobsInfoAndDocumentReachTheServerAndTheJobCompletes() throws Exception {
        try (PrintServerPeer server = new PrintServerPeer("Office Laser")) {
            PrinterId printer = discoverPrinters().get(0).getId();
            TelsatixService service = Robolectric.setupService(TelsatixService.class);
            PrintJob job = printJob(service, printer, DOCUMENT);

            service.onPrintJobQueued(job);
            // Checked straight after queuing, so the job must be started before onPrintJobQueued
            // returns, not later on the sending thread.
            assertTrue(job.isStarted());
            waitFor(job::isCompleted);

            assertArrayEquals(DOCUMENT, Files.readAllBytes(new File(server.out, "job-1.bin").toPath()));
            String printed = server.logged("printed job-1.bin");
            // The label and ISO_A4 come from printJob's info; the printer name comes from the
            // discovered id.
            assertTrue(printed, printed.contains("printerName=Office Laser label=Letter to print mediaSize=ISO_A4 orientation=1"));
            // colorMode=1 is PrintAttributes.COLOR_MODE_MONOCHROME, and copies=2 matches
            // setCopies(2); duplex was never set, so it shows as 0.
            assertTrue(printed, printed.contains("colorMode=1 duplexMode=0 copies=2"));
        }
    }

    @Test
    public void aJobCancelledWhileItIsSentIsCancelledAndNotPrinted() throws Exception {
        try (PrintServerPeer server = new PrintServerPeer("Office Laser")) {
            TelsatixService service = Robolectric.setupService(TelsatixService.class);
            // 32 << 20 is 33,554,432 zero bytes, so sending lasts long enough to cancel it partway
            // through. The printer id is built directly instead of by discovery.
            PrintJob job = printJob(service, service.generatePrinterId("//127.0.0.1/Office%20Laser"), new byte[32 << 20]);

            service.onPrintJobQueued(job);
            // Reads the service's private table of running tasks, keyed by job id, to find the
            // task that is sending this job.
            Map<?, ?> runningJobs = ReflectionHelpers.getField(service, "mProcessedPrintJobs");
            Object task = runningJobs.get(job.getId());
            while (ReflectionHelpers.getField(task, "mmChannel") == null) Thread.sleep(1); // the job is being sent
            service.onRequestCancelPrintJob(job);
            Thread.sleep(1000); // what the job's task sends meanwhile reaches the server
            // The task leaves the table once it has finished, so an empty table means the
            // cancellation has been fully handled.
            waitFor(runningJobs::isEmpty);

            assertTrue(job.isCancelled());
            assertFalse(job.isCompleted());
            // The server keeps no file for the job, so the partly sent document never counts as
            // printed.
            assertFalse(new File(server.out, "job-1.bin").exists());
        }
    }

    @Test
    public void aJobFailsWhenNoServerTakesIt() throws Exception {
        // No print server is started, so nothing answers at the printer's address.
        TelsatixService service = Robolectric.setupService(TelsatixService.class);
        PrintJob job = printJob(service, service.generatePrinterId("//127.0.0.1/Office%20Laser"), DOCUMENT);

        service.onPrintJobQueued(job);
        // Waits for either final state, so a job that wrongly completes ends the wait and fails
        // the assertion below rather than leaving the test waiting.
        waitFor(() -> job.isCompleted() || job.isFailed());

        assertTrue(job.isFailed());
    }
}
