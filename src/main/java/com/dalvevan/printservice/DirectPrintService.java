/*
 * Android print service that finds network printers through a DiscoveryTask and sends queued print
 * jobs to them over gRPC. During discovery, the ProgressListener turns each reported server's
 * printers into a PrinterInfo. The printer's local id is a URI whose authority is the server
 * address and whose single path segment is the printer name. For printing, queuedPrintJob parses
 * that id back into address and name and runs a background task. The task opens a plaintext
 * channel, streams one settings message followed by the document bytes, and waits for the server's
 * answer. mProcessedPrintJobs links each job id to its running task, so cancel requests can reach
 * the task until the task removes its own entry.
 */
package com.dalvevan.printservice;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import androidx.annotation.NonNull;
import android.util.ArrayMap;
import android.util.Log;

import com.google.common.util.concurrent.SettableFuture;
import com.telsatix.nano.ServerPrintServiceGrpc;
import com.telsatix.nano.Print;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.StreamObserver;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

public class DirectPrintService extends PrintService {

    /**
     * Holds each job's task from the moment queuedPrintJob starts it until onPostExecute or
     * onCancelled removes it. requestCancelPrintJob uses it to interrupt a running transfer. It is
     * touched from the service callbacks and from the task's main-thread callbacks, not from
     * doInBackground.
     */
    private final Map<PrintJobId, AsyncTask> mProcessedPrintJobs = new ArrayMap<>();

    private final static String LOG_TAG = "DirectPrintService";
    /**
     * Gates only the lifecycle trace logs; failures and several info messages are logged
     * regardless.
     */
    private boolean debug = false;

    @Override
    protected void onConnected() {
        if (debug) Log.i(LOG_TAG, "#onConnected()");
    }

    @Override
    protected void onDisconnected() {
        if (debug) Log.i(LOG_TAG, "#onDisconnected()");
    }

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        if (debug) Log.i(LOG_TAG, "#onCreatePrinterDiscoverySession()");
        return new DirectPrinterDiscoverySession();
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        if (debug) Log.i(LOG_TAG, "#onRequestCancelPrintJob()");
        requestCancelPrintJob(printJob);
    }

    @Override
    public void onPrintJobQueued(PrintJob printJob) {
        if (debug) Log.i(LOG_TAG, "#onPrintJobQueued()");
        queuedPrintJob(printJob);
    }

    /**
     * Keeps at most one DiscoveryTask of its own running; restarting discovery replaces the
     * previous task.
     */
    private final class DirectPrinterDiscoverySession extends PrinterDiscoverySession {
        private DiscoveryTask mDiscoveryTask;

        public DirectPrinterDiscoverySession() {}

        @Override
        public void onDestroy() {
            if (debug) Log.i(LOG_TAG, "DirectPrinterDiscoverySession#onDestroy()");
        }

        @Override
        public void onStartPrinterDiscovery(@NonNull List<PrinterId> priorityList) {
            if (debug) Log.i(LOG_TAG, "DirectPrinterDiscoverySession#onStartPrinterDiscovery()");
            // Cancels the old task without interrupting it, so a restart does not leave two tasks
            // adding printers.
            if (mDiscoveryTask != null) {
                mDiscoveryTask.cancel(false);
            }
            mDiscoveryTask = new DiscoveryTask(getApplicationContext(), true);
            mDiscoveryTask.setOnProgressListener(new ProgressListener());
            // From Honeycomb on, plain execute() runs on the shared serial executor, behind print
            // tasks; the thread pool keeps discovery independent of them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mDiscoveryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mDiscoveryTask.execute();
            }
        }

        @Override
        public void onStopPrinterDiscovery() {
            if (debug) Log.i(LOG_TAG, "DirectPrinterDiscoverySession#onStopPrinterDiscovery()");
            // The field is not cleared here; a later start simply cancels it again and replaces
            // it.
            if (mDiscoveryTask != null) {
                mDiscoveryTask.cancel(false);
            }
        }

        @Override
        public void onStartPrinterStateTracking(@NonNull PrinterId printerId) {
            if (debug) Log.i(LOG_TAG, "DirectPrinterDiscoverySession#onStartPrinterStateTracking()");
        }

        /**
         * Validation and state tracking do nothing, so a printer's info changes only when
         * discovery reports it again.
         */
        @Override
        public void onValidatePrinters(@NonNull List<PrinterId> printerIds) {
            if (debug) Log.i(LOG_TAG, "DirectPrinterDiscoverySession#onValidatePrinters()");
        }

        @Override
        public void onStopPrinterStateTracking(@NonNull PrinterId printerId) {
            if (debug) Log.i(LOG_TAG, "DirectPrinterDiscoverySession#onStopPrinterStateTracking()");
        }

        private final class ProgressListener implements DiscoveryTask.OnProgressListener {

            @Override
            public void onProgressUpdate(PrinterServer... printerServers) {
                // Counts printers only to decide whether the summary log line at the end is
                // written.
                int printersFound = 0;
                for (PrinterServer printerServer : printerServers) {

                    final List<PrinterServer.DirectPrinter> printers = printerServer.getPrinters();
                    for (PrinterServer.DirectPrinter printer : printers) {
                        printersFound++;

                        String printerName = printer.getName();
                        final Uri.Builder uriBuilder = new Uri.Builder();
                        // Example: address "srv" and name "Office" give "//srv/Office";
                        // queuedPrintJob reads these back with getAuthority and
                        // getLastPathSegment.
                        uriBuilder.authority(printer.getAddress()).appendPath(printerName);
                        String printerUri = uriBuilder.build().toString();

                        final PrinterId printerId = generatePrinterId(printerUri);
                        final PrinterCapabilitiesInfo.Builder capabilitiesInfoBuilder = new PrinterCapabilitiesInfo.Builder(printerId);
                        // Offers both colour and monochrome, with monochrome as the default.
                        capabilitiesInfoBuilder.setColorModes(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME,
                                PrintAttributes.COLOR_MODE_MONOCHROME);
                        // A printer that reports no resolutions gets a single 300x300 resolution,
                        // marked as default.
                        if (printer.mResolutions.size() == 0) {
                            capabilitiesInfoBuilder.addResolution(new PrintAttributes.Resolution("R1", getString(R.string.resolution_300x300), 300, 300), true);
                        } else {
                            boolean defSet = false;
                            for (PrinterServer.Resol res : printer.mResolutions) {
                                // A DPI of 10 or less counts as unreported and becomes 300. For
                                // example, 0 by 600 is added as "300x600" under the id taken from
                                // the server's label.
                                int resX = (res.mHorizontalDpi > 10) ? res.mHorizontalDpi : 300;
                                int resY = (res.mVerticalDpi > 10) ? res.mVerticalDpi : 300;
                                // Only the first resolution flagged as default is passed as
                                // default; any later flagged one is added as a normal entry and
                                // logged.
                                capabilitiesInfoBuilder.addResolution(new PrintAttributes.Resolution(res.mLabel, resX + "x" + resY, resX, resY), res.mIsDefault && !defSet);
                                if (res.mIsDefault && defSet) {
                                    Log.i(LOG_TAG, "Default " + res.mLabel + " " + res.mHorizontalDpi + " "+ res.mVerticalDpi);
                                }
                                if(res.mIsDefault) defSet = true;
                            }
                        }

                        // With no reported page sizes, the full ISO A, B and C series from 0 to 10
                        // is offered, with A4 as the default.
                        if (printer.mPageSizes.size() == 0) {
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_A0, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_A1, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_A2, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_A3, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_A4, true);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_A5, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_A6, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_A7, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_A8, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_A9, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_A10, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_B0, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_B1, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_B2, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_B3, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_B4, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_B5, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_B6, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_B7, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_B8, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_B9, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_B10, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_C0, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_C1, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_C2, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_C3, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_C4, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_C5, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_C6, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_C7, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_C8, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_C9, false);
                            capabilitiesInfoBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_C10, false);
                        } else {
                            // index counts only accepted sizes, so ids stay consecutive. For
                            // example, sizes A4, a zero-width size and Letter become M1 and M2,
                            // and the zero-width size is only logged.
                            int index = 0;
                            boolean defSet = false;
                            for (PrinterServer.PageSize pageSize : printer.mPageSizes) {
                                if ( (pageSize.mWidthMils > 0) && (pageSize.mHeightMils > 0)) {
                                    index++;
                                    String mediaId = "M" + index;
                                    capabilitiesInfoBuilder.addMediaSize(new PrintAttributes.MediaSize(mediaId, pageSize.mLabel, pageSize.mWidthMils, pageSize.mHeightMils),
                                            pageSize.mIsDefault && !defSet);
                                    if (pageSize.mIsDefault && defSet) {
                                        Log.i(LOG_TAG, "Default " + pageSize.mLabel + " " + pageSize.mWidthMils + " "+ pageSize.mHeightMils);
                                    }
                                    if (pageSize.mIsDefault)  defSet = true;
                                } else {
                                    Log.i(LOG_TAG, pageSize.mLabel + " " + pageSize.mWidthMils + " "+ pageSize.mHeightMils);
                                }
                            }
                        }

                        // Every printer is reported idle, and its description is the address of
                        // the server that listed it.
                        PrinterCapabilitiesInfo capabilities = capabilitiesInfoBuilder.build();
                        final PrinterInfo printerInfo = new PrinterInfo.Builder(printerId, printerName,
                                PrinterInfo.STATUS_IDLE).setDescription(printerServer.getAddress())
                                .setCapabilities(capabilities).build();
                        // Each printer is added on its own in a fresh list, so printers already
                        // added stay even if a later printer's capabilities fail to build.
                        final List<PrinterInfo> printerInfos = new ArrayList<>();
                        printerInfos.add(printerInfo);
                        addPrinters(printerInfos);

                    }
                }
                if (printersFound > 0) Log.i(LOG_TAG, "ProgressListener#onProgressUpdate()");
            }

            @Override
            public void onPostExecute() {
            }
        }
    }

    /**
     * Cancels the job itself while it is queued, started or blocked. It then interrupts the task,
     * if one is still registered, which makes the task run onCancelled instead of onPostExecute.
     */
    private void requestCancelPrintJob(final PrintJob printJob) {
        if (printJob != null) {
            if (printJob.isQueued() || printJob.isStarted() || printJob.isBlocked()) {
                printJob.cancel();
            }
            final AsyncTask printTask = mProcessedPrintJobs.get(printJob.getId());
            if (printTask != null) {
                printTask.cancel(true);
            }
        }
    }

    private void queuedPrintJob(final PrintJob printJob) {
        // Moves the job to started; onPostExecute later completes only jobs that are still
        // started.
        if (printJob.isQueued()) {
            printJob.start();
        }

        final android.print.PrintJobInfo info = printJob.getInfo();

        PrinterId printerId = info.getPrinterId();
        // Without a printer id, the method returns before any task or map entry is created.
        if (printerId == null) return;
        String strPrinterId = printerId.getLocalId();
        Log.i(LOG_TAG, strPrinterId);
        // Reverses the URI built in onProgressUpdate to recover the server host and the printer
        // name.
        final String address = Uri.parse(strPrinterId).getAuthority();
        final String printerName = Uri.parse(strPrinterId).getLastPathSegment();

        // Runs one transfer off the main thread; its result is reported through mmError in
        // onPostExecute, or through onCancelled.
        final AsyncTask<ParcelFileDescriptor, Void, Void> printTask = new AsyncTask<ParcelFileDescriptor, Void, Void>() {
            // Created in doInBackground, closed in print's finally, and forced shut by onCancelled
            // if the task is cancelled.
            public ManagedChannel mmChannel;
            // A failure of reading, sending or the server's answer; the job then fails.
            private Throwable mmError;

            // Uses a client-streaming call: the first message carries only PrintInfo, and each
            // later message carries one chunk of the document. finishFuture carries the server's
            // completion or error from the gRPC thread back to this thread.
            private void print(InputStream inputStream) {
                final ServerPrintServiceGrpc.ServerPrintServiceStub stub = ServerPrintServiceGrpc.newStub(mmChannel);
                try {
                    final SettableFuture<Void> finishFuture = SettableFuture.create();
                    StreamObserver<Print.PrintResponse> responseObserver = new StreamObserver<Print.PrintResponse>() {
                        // The server's response messages are ignored; only completion or error
                        // decides the job's outcome.
                        @Override
                        public void onNext(Print.PrintResponse response) {
                        }

                        @Override
                        public void onError(Throwable t) {
                            finishFuture.setException(t);
                        }

                        @Override
                        public void onCompleted() {
                            finishFuture.set(null);
                        }
                    };

                    StreamObserver<Print.PrintContent> streamObserver = stub.print(responseObserver);

                    PrintAttributes printAttrs = info.getAttributes();
                    Print.PrintInfo printInfo = new Print.PrintInfo();

                    printInfo.printerName = printerName;

                    printInfo.colorMode = printAttrs.getColorMode();
                    // getDuplexMode exists only from API 23, so on older devices duplexMode keeps
                    // its default value.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) printInfo.duplexMode = printAttrs.getDuplexMode();
                    if (printAttrs.getMediaSize() != null) {
                        // 1 = portrait, 2 = landscape
                        printInfo.orientation = printAttrs.getMediaSize().isPortrait() ? 1 : 2;
                        printInfo.mediaSize = printAttrs.getMediaSize().getId();
                        // Converts thousandths of an inch to points with integer division. For
                        // example, A4's 8268 by 11693 mils gives 8268*72/1000 = 595 by
                        // 11693*72/1000 = 841.
                        printInfo.pageSizeWidth = printAttrs.getMediaSize().getWidthMils() * 72 / 1000;
                        printInfo.pageSizeHeight = printAttrs.getMediaSize().getHeightMils() * 72 / 1000;
                    }

                    printInfo.copies = info.getCopies();
                    printInfo.creationTime = info.getCreationTime();
                    printInfo.label = info.getLabel();
                    printInfo.creationTime = info.getCreationTime();

                    Print.PrintContent printContent = new Print.PrintContent();
                    printContent.setPrintInfo(printInfo);
                    streamObserver.onNext(printContent);

                    try {
                        // Reads 8 KiB at a time. copyOf trims each chunk to the bytes actually
                        // read, so the final short read does not send leftover bytes from the
                        // previous chunk.
                        final byte[] buffer = new byte[1024 * 8];
                        // Checked before each read, so requestCancelPrintJob stops the transfer
                        // after at most one more chunk.
                        while (!isCancelled()) {
                            int readByteCount = inputStream.read(buffer);
                            if (readByteCount < 0) {
                                break;
                            }

                            Print.PrintContent content = new Print.PrintContent();
                            content.setContent(Arrays.copyOf(buffer, readByteCount));

                            streamObserver.onNext(content);
                            // If the server has already finished or failed, further sending is
                            // pointless, so the loop stops early.
                            if (finishFuture.isDone()) {
                                break;
                            }
                        }
                        // onError in the catch aborts the call, so the server drops the part it has.
                        if (isCancelled()) throw new CancellationException();
                        // Half-closes the request stream; get() then blocks until the server
                        // answers. A server error surfaces as an ExecutionException and goes to
                        // the catch.
                        streamObserver.onCompleted();
                        // Receiving happens asynchronously
                        finishFuture.get();
                        Log.i("DirectPrintService", "Finished RecordRoute");
                    } catch (Exception e) {
                        // Recorded so onPostExecute fails the job. On cancellation onPostExecute
                        // does not run, so a CancellationException stored here is never reported
                        // as a failure.
                        mmError = e;
                        streamObserver.onError(e);
                        Log.e("DirectPrintService", "RecordRoute Failed", e);
                    }
                } finally {
                    try {
                        // Waits on the background thread, for at most 10 seconds, for the
                        // channel's calls to end.
                        mmChannel.shutdown().awaitTermination(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that awaitTermination cleared, for example
                        // after cancel(true).
                        Thread.currentThread().interrupt();
                        Log.e(LOG_TAG, "Thread.currentThread().interrupt() ", e);
                    }
                }
            }

            @Override
            protected Void doInBackground(ParcelFileDescriptor... params) {
                Log.d(LOG_TAG, "printTask.doInBackground()");
                // try-with-resources closes the descriptor once print returns. An IOException from
                // opening or closing it is only logged, leaving mmError unset.
                try (ParcelFileDescriptor document = params[0]) {
                    InputStream inputStream = new BufferedInputStream(new FileInputStream(document.getFileDescriptor()));
                    // The port is shared with discovery, and the connection uses no TLS.
                    mmChannel = ManagedChannelBuilder.forAddress(address, DiscoveryTask.DIRECT_PRINT_SERVER_PORT).usePlaintext(true).build();
                    print(inputStream);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "close document", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The exception message becomes the failure reason. On success, the job is
                // completed only if it is still started and was not cancelled meanwhile.
                if (mmError != null) {
                    printJob.fail(mmError.getMessage());
                } else if (printJob.isStarted()) {
                    printJob.complete();
                }
                // Drops the entry after the outcome is reported, so a later cancel request for
                // this job finds no task.
                mProcessedPrintJobs.remove(printJob.getId());
                Log.d(LOG_TAG, "mProcessedPrintJobs.remove()");
            }

            @Override
            protected void onCancelled(Void result) {
                Log.d(LOG_TAG, "printTask.onCancelled()");
                // Runs on the main thread after cancel() on the task, whether the job was
                // cancelled by the user or by the system.
                if (printJob.isStarted()) {
                    printJob.cancel();
                }
                mProcessedPrintJobs.remove(printJob.getId());
                try {
                    if (mmChannel != null)
                        // shutdownNow ends the job's call at once, so the main thread does not wait on the server.
                        mmChannel.shutdownNow().awaitTermination(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    Log.e(LOG_TAG, "Thread.currentThread().interrupt() ", e);
                }
            }
        };
        // The serial executor sends jobs one after another in the order they were queued. The
        // parameter is the descriptor that doInBackground reads and closes.
        printTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, printJob.getDocument().getData());
        // Registered after execute; the task's main-thread callbacks can only run after this
        // callback returns, so the entry exists before any removal.
        mProcessedPrintJobs.put(printJob.getId(), printTask);

    }


}
