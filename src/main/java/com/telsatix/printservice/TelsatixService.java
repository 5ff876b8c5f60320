/*
 * Runs an Android print service that lists printers found on print servers and streams each queued
 * job's document to its server over gRPC. A discovery session runs DiscoveryTask, and its progress
 * callback publishes each named printer under a local id URI whose authority is the server address
 * and whose path is the printer name. When a job is queued, queuedPrintJob parses that URI back
 * out, opens a plaintext channel to the address on DiscoveryTask.PRINT_SERVER_PORT, and sends one
 * settings message followed by content chunks. Running print tasks are kept in mProcessedPrintJobs
 * by job id so that a cancel request can reach them.
 */
package com.telsatix.printservice;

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
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.google.common.util.concurrent.SettableFuture;
import com.telsatix.nano.Print;
import com.telsatix.nano.ServerPrintServiceGrpc;
import com.dalvevan.printservice.R;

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

public class TelsatixService extends PrintService {

    private static final String LOG_TAG = "TelsatixService";

    /**
     * An entry is added right after a task starts and removed in that task's onPostExecute or
     * onCancelled. All of these run on the main thread.
     */
    private final Map<PrintJobId, AsyncTask> mProcessedPrintJobs = new ArrayMap<>();

    /**
     * Gates the lifecycle log lines. While it is false they are skipped.
     */
    private boolean D = false;

    @Override
    protected void onConnected() {
        if (D) Log.i(LOG_TAG, "#onConnected()");
        AppUtils.checkUpdate(this, false);
    }

    @Override
    protected void onDisconnected() {
        if (D) Log.i(LOG_TAG, "#onDisconnected()");

    }

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        if (D) Log.i(LOG_TAG, "#onCreatePrinterDiscoverySession()");
        return new DiscoverySession();
    }

    @Override
    protected void onRequestCancelPrintJob(android.printservice.PrintJob printJob) {
        if (D) Log.i(LOG_TAG, "#onRequestCancelPrintJob()");
        requestCancelPrintJob(printJob);
    }

    @Override
    public void onPrintJobQueued(android.printservice.PrintJob printJob) {
        if (D) Log.i(LOG_TAG, "#onPrintJobQueued()");
        queuedPrintJob(printJob);
    }

    /**
     * Cancels the framework job only while it is queued, started or blocked, then interrupts the
     * task with cancel(true). The send loop checks isCancelled before each chunk and aborts the
     * call.
     */
    private void requestCancelPrintJob(android.printservice.PrintJob printJob) {
        if (printJob == null) {
            return;
        }

        if (printJob.isQueued() || printJob.isStarted() || printJob.isBlocked()) {
            printJob.cancel();
        }
        AsyncTask printTask = mProcessedPrintJobs.get(printJob.getId());
        if (printTask != null) {
            printTask.cancel(true);
        }
    }

    private void queuedPrintJob(android.printservice.PrintJob printJob) {
        // Moves the job to started. onPostExecute completes the job only if it is still started.
        if (printJob.isQueued()) {
            printJob.start();
        }
        PrintJobInfo info = printJob.getInfo();
        PrinterId printerId = info.getPrinterId();
        // Without a printer id there is no address to send to, so no task is created.
        if (printerId == null) {
            return;
        }
        String localId = printerId.getLocalId();
        Log.i(LOG_TAG, localId);
        // A local id built as authority "srv" plus path "Office" reads "//srv/Office". Parsing it
        // gives the authority "srv" and the last path segment "Office".
        final String address = Uri.parse(localId).getAuthority();
        final String printerName = Uri.parse(localId).getLastPathSegment();
        AsyncTask<ParcelFileDescriptor, Void, Void> printTask = new AsyncTask<ParcelFileDescriptor, Void, Void>() {
            // Assigned in doInBackground before print runs. It is also read by print's finally
            // block and by onCancelled.
            public ManagedChannel mmChannel;
            // A failure of reading, sending or the server's answer; the job then fails.
            private volatile Throwable mmError;

            // Opens a client-streaming call, sends the job settings and then the document in
            // chunks, half-closes, and finally shuts the channel down. Any failure is recorded in
            // mmError for onPostExecute.
            private void print(InputStream bis) {
                ServerPrintServiceGrpc.ServerPrintServiceStub stub = ServerPrintServiceGrpc.newStub(mmChannel);

                StreamObserver<Print.PrintContent> requestObserver = null;
                try {
                    // Completes when the server ends the call, either normally or with an error,
                    // so the send loop can stop early.
                    final SettableFuture<Void> finishFuture = SettableFuture.create();
                    StreamObserver<Print.PrintResponse> responseObserver = new StreamObserver<Print.PrintResponse>() {

                        @Override
                        public void onNext(Print.PrintResponse print) {
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            mmError = throwable;
                            finishFuture.setException(throwable);
                        }

                        @Override
                        public void onCompleted() {
                            finishFuture.set(null);
                        }
                    };
                    requestObserver = stub.print(responseObserver);

                    PrintAttributes attributes = info.getAttributes();
                    Print.PrintInfo gprintInfo = new Print.PrintInfo();
                    gprintInfo.printerName = printerName;
                    gprintInfo.colorMode = attributes.getColorMode();
                    // getDuplexMode exists from API 23 onward. On older devices duplexMode keeps
                    // its default.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        gprintInfo.duplexMode = attributes.getDuplexMode();
                    if (attributes.getMediaSize() != null) {
                        // 1 marks portrait and 2 landscape.
                        gprintInfo.orientation = attributes.getMediaSize().isPortrait() ? 1 : 2;
                        gprintInfo.mediaSize = attributes.getMediaSize().getId();
                        // 1/72 of an inch
                        gprintInfo.pageSizeWidth = 72 * attributes.getMediaSize().getWidthMils() / 1000;
                        // Integer division truncates. An A4 size of 8268 x 11693 mils gives
                        // 72*8268/1000 = 595 and 72*11693/1000 = 841.
                        gprintInfo.pageSizeHeight = 72 * attributes.getMediaSize().getHeightMils() / 1000;
                    }
                    gprintInfo.copies = info.getCopies();
                    gprintInfo.creationTime = info.getCreationTime();
                    gprintInfo.label = info.getLabel();
                    gprintInfo.creationTime = info.getCreationTime();

                    Print.PrintContent request = new Print.PrintContent();
                    request.setPrintInfo(gprintInfo);
                    // The first message carries only the settings, and every later message carries
                    // only content bytes.
                    requestObserver.onNext(request);

                    try {
                        while (true) {
                            if (isCancelled()) {
                                Log.e(LOG_TAG, "isCancelled");
                                // onError in the catch aborts the call, so the server drops the part it has.
                                throw new CancellationException();
                            }
                            // copyOf trims each chunk to the bytes actually read. A 20000-byte
                            // document is sent as chunks of 8192, 8192 and 3616 bytes.
                            byte[] buffer = new byte[8192];
                            int readByteCount = bis.read(buffer);
                            if (readByteCount < 0) {
                                Log.e(LOG_TAG, "readByteCount < 0");
                                break;
                            }
                            request = new Print.PrintContent();
                            request.setContent(Arrays.copyOf(buffer, readByteCount));
                            requestObserver.onNext(request);
                            Log.i(LOG_TAG, "onNext");
                            // The server has already ended the call, so sending more is pointless.
                            if (finishFuture.isDone()) {
                                Log.i(LOG_TAG, "isDone");
                                break;
                            }
                        }
                        // Half-closes the request stream. finishFuture is not awaited, so this
                        // returns without the server's answer.
                        requestObserver.onCompleted();
                        Log.i(LOG_TAG, "Finished RecordRoute");
                    } catch (Exception e) {
                        mmError = e;
                        requestObserver.onError(e);
                        Log.e(LOG_TAG, "RecordRoute Failed", e);
                    }
                } finally {
                    try {
                        Log.i(LOG_TAG, "start shutdown");
                        Thread.sleep(10000);
                        mmChannel.shutdown().awaitTermination(10, TimeUnit.SECONDS);
                        Log.i(LOG_TAG, "end shutdown");
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        Log.e(LOG_TAG, "Thread.currentThread().interrupt() ", e);
                    }
                }
            }

            @Override
            protected Void doInBackground(ParcelFileDescriptor... parcelFileDescriptors) {
                Log.d(LOG_TAG, "printTask.doInBackground()");
                try (ParcelFileDescriptor document = parcelFileDescriptors[0]) {
                    InputStream bis = new BufferedInputStream(new FileInputStream(document.getFileDescriptor()));
                    mmChannel = ManagedChannelBuilder.forAddress(address, DiscoveryTask.PRINT_SERVER_PORT).usePlaintext().build();
                    print(bis);
                } catch (IOException e) {
                    // This catch also receives errors from closing the descriptor, but it does not
                    // set mmError, so such an error does not fail the job.
                    Log.e(LOG_TAG, "close document", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (mmError != null) printJob.fail(mmError.getMessage());
                else if (printJob.isStarted()) printJob.complete();
                mProcessedPrintJobs.remove(printJob.getId());
                Log.d(LOG_TAG, "mProcessedPrintJobs.remove()");
            }

            @Override
            protected void onCancelled(Void aVoid) {
                Log.d(LOG_TAG, "printTask.onCancelled()");
                if (printJob.isStarted()) printJob.cancel();
                mProcessedPrintJobs.remove(printJob.getId());
                try {
                    if (mmChannel != null) {
                        // shutdownNow ends the job's call at once, so the main thread does not wait on the server.
                        mmChannel.shutdownNow().awaitTermination(10, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    Log.e(LOG_TAG, "Thread.currentThread().interrupt() ", e);
                }
            }
        };
        // SERIAL_EXECUTOR sends jobs one at a time across the whole process. The map entry is
        // added right after starting; the task's callbacks are posted to the main thread, which is
        // still busy here, so the entry is added before any callback can remove it.
        printTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, printJob.getDocument().getData());
        mProcessedPrintJobs.put(printJob.getId(), printTask);
    }

    /**
     * Each session owns at most one discovery task, replacing it on every start.
     */
    private final class DiscoverySession extends PrinterDiscoverySession {
        private DiscoveryTask mDiscoveryTask;

        @Override
        public void onDestroy() {
            if (D) Log.i(LOG_TAG, "DiscoverySession#onDestroy()");
        }

        @Override
        public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
            if (D) Log.i(LOG_TAG, "DiscoverySession#onStartPrinterDiscovery()");
            // cancel(false) does not interrupt the old task; it is only marked cancelled before
            // being replaced.
            if (mDiscoveryTask != null) {
                mDiscoveryTask.cancel(false);
            }
            mDiscoveryTask = new DiscoveryTask(TelsatixService.this.getApplicationContext(), true);
            mDiscoveryTask.setOnProgressListener(new ProgressListener());
            // THREAD_POOL_EXECUTOR keeps discovery from queueing behind print tasks on the serial
            // executor.
            mDiscoveryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onStopPrinterDiscovery() {
            if (D) Log.i(LOG_TAG, "DiscoverySession#onStopPrinterDiscovery()");
            if (mDiscoveryTask != null) {
                mDiscoveryTask.cancel(false);
            }
        }

        @Override
        public void onStartPrinterStateTracking(PrinterId printerId) {
            if (D) Log.i(LOG_TAG, "DiscoverySession#onStartPrinterStateTracking()");
        }

        @Override
        public void onValidatePrinters(List<PrinterId> printerIds) {
            if (D) Log.i(LOG_TAG, "DiscoverySession#onValidatePrinters()");
        }

        @Override
        public void onStopPrinterStateTracking(PrinterId printerId) {
            if (D) Log.i(LOG_TAG, "DiscoverySession#onStopPrinterStateTracking()");
        }

        private final class ProgressListener implements DiscoveryTask.OnProgressListener {
            @Override
            public void onProgressUpdate(PrinterServer... servers) {
                // Counts every printer, including unnamed ones, and is used only to decide whether
                // to log.
                int totalCount = 0;
                for (PrinterServer server : servers) {
                    for (PrinterServer.Printer printer : server.getPrinters()) {
                        totalCount++;
                        final String printerName = printer.getName();
                        if (!TextUtils.isEmpty(printerName)) {
                            // This is the local id that queuedPrintJob later parses back into an
                            // address and a printer name.
                            final String printerLocaleId = new Uri.Builder().authority(printer.getAddress()).appendPath(printerName)
                                    .build().toString();
                            PrinterId printerId = generatePrinterId(printerLocaleId);
                            PrinterCapabilitiesInfo.Builder builder = new PrinterCapabilitiesInfo.Builder(printerId);
                            // Both color modes are offered, with monochrome as the default.
                            builder.setColorModes(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME);
                            if (printer.mResolutions.size() == 0) {
                                builder.addResolution(new PrintAttributes.Resolution("R1", getString(R.string.resolution_300x300), 300, 300), true);
                            } else {
                                boolean defaultResName = false;
                                for (PrinterServer.Resol resol : printer.mResolutions) {
                                    // Values of 10 or less become 300. For example, Resol("R", 0,
                                    // 600) yields "300x600".
                                    int dpiHorizontal = resol.mHorizontalDpi > 10 ? resol.mHorizontalDpi : 300;
                                    int dpiVertical = resol.mVerticalDpi > 10 ? resol.mVerticalDpi : 300;
                                    builder.addResolution(new PrintAttributes.Resolution(resol.mLabel, dpiHorizontal + "x" + dpiVertical, dpiHorizontal, dpiVertical),
                                            resol.mIsDefault && !defaultResName);
                                    if (resol.mIsDefault && defaultResName) {
                                        Log.i(LOG_TAG, "Default " + resol.mLabel + " " + resol.mHorizontalDpi + " " + resol.mVerticalDpi);
                                    }
                                    if (resol.mIsDefault) defaultResName = true;
                                }
                            }
                            // Without reported sizes, the ISO A, B and C series are offered with
                            // A4 as the default.
                            if (printer.mPageSizes.size() == 0) {
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_A0, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_A1, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_A2, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_A3, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_A4, true);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_A5, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_A6, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_A7, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_A8, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_A9, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_A10, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_B0, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_B1, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_B2, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_B3, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_B4, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_B5, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_B6, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_B7, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_B8, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_B9, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_B10, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_C0, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_C1, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_C2, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_C3, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_C4, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_C5, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_C6, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_C7, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_C8, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_C9, false);
                                builder.addMediaSize(PrintAttributes.MediaSize.ISO_C10, false);
                            } else {
                                boolean defaultPaper = false;
                                int index = 0;
                                for (PrinterServer.PageSize pageSize : printer.mPageSizes) {
                                    // Ids are numbered only over valid sizes. The sizes [valid,
                                    // zero width, valid] get M1 and M2, and the invalid one is
                                    // only logged.
                                    if (pageSize.mWidthMils > 0 && pageSize.mHeightMils > 0) {
                                        index++;
                                        builder.addMediaSize(new PrintAttributes.MediaSize("M" + index, pageSize.mLabel, pageSize.mWidthMils, pageSize.mHeightMils), pageSize.mIsDefault && !defaultPaper);
                                        if (pageSize.mIsDefault && defaultPaper) {
                                            Log.i(LOG_TAG, "Default " + pageSize.mLabel + " " + pageSize.mWidthMils + " " + pageSize.mHeightMils);
                                        }
                                        if (pageSize.mIsDefault) defaultPaper = true;
                                    } else {
                                        Log.i(LOG_TAG, pageSize.mLabel + " " + pageSize.mWidthMils + " " + pageSize.mHeightMils);
                                    }
                                }
                            }
                            // A build failure, such as a missing default resolution or media size,
                            // skips only this printer and leaves the rest of the loop running.
                            try {
                                PrinterCapabilitiesInfo capabilities = builder.build();
                                // Every printer is reported as idle, and its description shows the
                                // server address.
                                PrinterInfo printerInfo = new PrinterInfo.Builder(printerId, printerName, PrinterInfo.STATUS_IDLE)
                                        .setDescription(server.getAddress()).setCapabilities(capabilities).build();
                                List<PrinterInfo> printers = new ArrayList<>();
                                printers.add(printerInfo);
                                addPrinters(printers);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                if (totalCount > 0) Log.i(LOG_TAG, "ProgressListener#onProgressUpdate()");
            }

            @Override
            public void onPostExecute() {
            }
        }
    }
}
