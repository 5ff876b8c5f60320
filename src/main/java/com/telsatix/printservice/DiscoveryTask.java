package com.telsatix.printservice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.telsatix.nano.Print;
import com.telsatix.nano.ServerPrintServiceGrpc;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Async Task to discover print servers.
 */
final class DiscoveryTask extends AsyncTask<Void, PrinterServer, Void> {
    private final static String LOG_TAG = "DiscoveryTask";
    /**
     * The same port is used for the UDP discovery broadcast and for the gRPC channel to each
     * server.
     */
    final static int PRINT_SERVER_PORT = 9218;
    private final PrintersSharedPreference mSharedPreference;
    /**
     * Shared by the manual-server threads and the task thread, so every access holds its lock. It
     * keeps at most one entry per address.
     */
    private final ArrayList<PrinterServer> mPrinterServers;
    /**
     * When true, disabled servers and disabled printers are left out of the results.
     */
    private final boolean mOnlyActive;
    private OnProgressListener mOnProgressListener;

    /**
     * Custom interface that's used as a callback within a DiscoveryTask.
     */
    public interface OnProgressListener {
        void onProgressUpdate(PrinterServer[] values);

        void onPostExecute();
    }

    /**
     * Constructor.
     *
     * @param context context
     */
    public DiscoveryTask(Context context, boolean onlyActive) {
        mOnlyActive = onlyActive;
        mSharedPreference = new PrintersSharedPreference(context);
        mPrinterServers = new ArrayList<>();
    }

    /**
     * Sets the OnProgressListener interface to be used as a callback later on.
     */
    public void setOnProgressListener(OnProgressListener onProgressListener) {
        mOnProgressListener = onProgressListener;
    }

    /**
     * Passes discovered print servers to the listener.
     *
     * @param printerServer discovered print servers
     */
    @Override
    protected void onProgressUpdate(PrinterServer... printerServer) {
        // Runs on the UI thread. Results published before a listener is set are dropped.
        if (mOnProgressListener != null) {
            mOnProgressListener.onProgressUpdate(printerServer);
        }
    }

    /**
     * Notifies the listener that discovery has finished.
     *
     * @param aVoid void
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        if (mOnProgressListener != null) {
            mOnProgressListener.onPostExecute();
        }
    }

    /**
     * Discovers print servers.
     *
     * @param params Params
     * @return void
     */
    @Override
    protected Void doInBackground(Void... params) {
        ArrayList<PrinterServer> serverList = mSharedPreference.getServers();
        // The latch counts every saved server. Servers that were not added by hand count down at
        // once, so the final await waits only for the per-server threads.
        final CountDownLatch signal = new CountDownLatch(serverList.size());

        for (final PrinterServer server : serverList) {
            if (isCancelled()) {
                return null;
            } else if (server.getManualAdded()) {
                // Each manually added server gets its own thread, so a slow or unreachable server
                // does not hold up the broadcast.
                new Thread(() -> {
                    getServerPrinters(server.getAddress(), true);
                    signal.countDown();
                }).start();

            } else {
                signal.countDown();
            }
        }

        //If no responses have been received and less than 3 requests have been sent, try again.
        boolean receivedBroadcast = false;
        // Makes up to 3 attempts and stops after the first attempt that gets at least one valid
        // reply.
        for (int i = 0; !receivedBroadcast & i < 3; i++) {
            if (isCancelled()) return null;

            Log.i(LOG_TAG, "Auto discovery attempt " + i);

            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                socket.setBroadcast(true);
                // Servers must answer with the exact text "DISCOVER_PRINT_SERVER_RESPONSE".
                byte[] sendData = "DISCOVER_PRINT_SERVER_REQUEST".getBytes();

                try {
                    // The request goes to the global broadcast address first, then to each
                    // interface's subnet broadcast. A failed send is logged so the remaining
                    // routes are still tried.
                    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length,
                            InetAddress.getByName("255.255.255.255"), PRINT_SERVER_PORT);
                    socket.send(sendPacket);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Broadcast the message over all the network interfaces
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    if (isCancelled()) return null;

                    NetworkInterface networkInterface = interfaces.nextElement();

                    if (networkInterface.isLoopback() || !networkInterface.isUp())
                        continue;

                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                        InetAddress broadcast = interfaceAddress.getBroadcast();
                        // Addresses without a broadcast address, such as IPv6, return null and are
                        // skipped.
                        if (broadcast == null) {
                            continue;
                        }
                        //ex- 192.168.1.255, 192.168.0.255...
                        try {
                            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, broadcast, PRINT_SERVER_PORT);
                            socket.send(sendPacket);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Wait for responses from print servers
                byte[] buf = new byte[1024];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                // The timeout grows with each attempt: 10 s, 20 s, then 30 s. Each attempt only
                // ends on a timeout or a non-matching packet, so one attempt waits its full
                // timeout after the last reply.
                socket.setSoTimeout((i + 1) * 10000);

                ArrayList<String> answers = new ArrayList<>();
                while (true) {
                    if (isCancelled()) return null;

                    // Blocks, so a cancellation is only noticed after a packet arrives or the
                    // timeout fires.
                    socket.receive(packet);
                    if (isCancelled()) return null;

                    Log.i(LOG_TAG, "Broadcast response from server: " + packet.getAddress().getHostAddress());
                    // trim() strips the zero bytes that fill the unused part of the 1024-byte
                    // buffer.
                    String data = new String(packet.getData());
                    // Any other payload ends listening for this attempt.
                    if (!data.trim().equals("DISCOVER_PRINT_SERVER_RESPONSE"))
                        break;

                    String address = packet.getAddress().getHostAddress();
                    // answers removes duplicate replies within one attempt. mPrinterServers
                    // removes duplicates across attempts and manual entries.
                    if ((!address.equals("")) && !answers.contains(address)) {
                        answers.add(address);
                        Log.i(LOG_TAG, "getServerPrinters " + address);
                        // Runs on the task thread, so the next receive waits until the gRPC call
                        // returns.
                        getServerPrinters(address, false);
                        receivedBroadcast = true;
                    }
                }
            } catch (SocketTimeoutException ignored) {
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (socket != null) socket.close();
                } catch (Exception ignored) {/**/}
            }
        }

        try {
            //this will wait until all tasks will be finished
            signal.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * @param address address
     */
    private void getServerPrinters(String address, boolean fromSharedPreferences) {
        // When only active servers are wanted, disabled ones are dropped before any connection is
        // made.
        if (!mSharedPreference.getEnableServer(address) && mOnlyActive) return;
        if (isCancelled()) return;
        //create a print server
        PrinterServer printServer = new PrinterServer(address);

        printServer.setManualAdded(mSharedPreference.getManualAdded(address));
        printServer.setEnable(mSharedPreference.getEnableServer(address));
        //get the supported printers from print server
        ManagedChannel channel = null;
        Print.PrintServices printServices = null;
        try {
            // usePlaintext opens the connection without TLS.
            channel = ManagedChannelBuilder.forAddress(address, PRINT_SERVER_PORT)
                    .usePlaintext()
                    .build();

            if (isCancelled()) return;
            ServerPrintServiceGrpc.ServerPrintServiceBlockingStub stub = ServerPrintServiceGrpc.newBlockingStub(channel);
            printServices = stub.getPrintServices(new Print.Empty());

        } catch (Exception e) {
            //unable to contact print server
            printServer.setUnavailable(true);
            Throwable cause = e.getCause();
            if (cause != null) {
                printServer.setErrorMessage(cause.getMessage());
            } else {
                printServer.setErrorMessage(e.getMessage());
            }
            e.printStackTrace();
        } finally {
            try {
                if (channel != null) {
                    // Waits up to 5 s for the channel to shut down.
                    channel.shutdown().awaitTermination(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); // Restore interrupted state...
                Log.e(LOG_TAG, "Thread.currentThread().interrupt() ", e);
            }
        }

        //iterate through list of supported services and add the printers
        if (printServices != null) {
            // An empty printService list means the server sent only printer names. Those printers
            // get no page sizes or resolutions.
            if (printServices.printService.length == 0) {
                //old versions of the server send only printer names, parse it
                for (String nm : printServices.name) {
                    if (isCancelled()) return;
                    Log.i(LOG_TAG, "printer.mName " + nm);
                    boolean enabled = mSharedPreference.getEnablePrinter(address, nm);
                    // With mOnlyActive false, disabled printers are still listed, with their
                    // enable flag set to false.
                    if (enabled || !mOnlyActive) {
                        PrinterServer.Printer printer = new PrinterServer.Printer(nm, address);
                        printer.setEnable(enabled);
                        //add printer
                        printServer.addPrinter(printer);
                    }
                }
            } else {
                //parse new version of the server
                for (Print.PrintServ serv : printServices.printService) {
                    if (isCancelled()) return;
                    boolean enabled = mSharedPreference.getEnablePrinter(address, serv.name);
                    if (enabled || !mOnlyActive) {
                        PrinterServer.Printer printer = new PrinterServer.Printer(serv.name, address);
                        printer.setEnable(enabled);
                        //add printer
                        printServer.addPrinter(printer);

                        boolean hasDefault = false;
                        for (Print.PageSize pageSize : serv.pageSize) {
                            // Sizes without a label or with a zero side are skipped, as the print
                            // service can't offer them, and a default flag on them is ignored.
                            if (!Objects.equals(pageSize.label, "") && pageSize.widthMils > 0 && pageSize.heightMils > 0) {
                                printer.mPageSizes.add(new PrinterServer.PageSize(pageSize.label, pageSize.widthMils, pageSize.heightMils, pageSize.isDefault));
                                if (pageSize.isDefault) hasDefault = true;
                            }
                        }
                        //if one was not set to default set first as default.
                        if (!hasDefault && printer.mPageSizes.size() > 0) {
                            printer.mPageSizes.get(0).setIsDefault(true);
                        }

                        hasDefault = false;
                        int cnt = 0;
                        for (Print.Resolution resolution : serv.resolution) {
                            // cnt counts every entry, skipped ones included, so ids follow server
                            // order. For example, if only entries 1 and 3 are valid, they get "R1"
                            // and "R3".
                            cnt++;
                            // Entries with a zero dpi are skipped, and as with page sizes, a
                            // default flag on a skipped entry is ignored.
                            if (resolution.horizontalDpi != 0 && resolution.verticalDpi != 0) {
                                printer.mResolutions.add(new PrinterServer.Resol("R" + cnt, resolution.horizontalDpi, resolution.verticalDpi, resolution.isDefault));
                                if (resolution.isDefault) hasDefault = true;
                            }
                        }
                        //if one was not set to default set first as default.
                        if (!hasDefault && printer.mResolutions.size() > 0) {
                            printer.mResolutions.get(0).setIsDefault(true);
                        }
                    }
                }
            }
        }

        // The first result for an address wins. A later one, such as a broadcast reply from a
        // manually added server, is dropped and not published.
        synchronized (mPrinterServers) {
            //check if the print server is already added
            for (PrinterServer printerServer : mPrinterServers) {
                if (printerServer.getAddress().equals(printServer.getAddress())) {
                    return;
                }
            }
            //add to list
            mPrinterServers.add(printServer);
        }
        // Called outside the lock. AsyncTask delivers it to onProgressUpdate on the UI thread.
        publishProgress(printServer);
    }

}
