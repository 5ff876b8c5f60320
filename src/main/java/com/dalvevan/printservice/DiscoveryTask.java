/*
 * Builds a list of print servers and their printers in the background, then reports each server to
 * an optional listener on the UI thread through onProgressUpdate, and calls onPostExecute when the
 * run ends. Servers come from two sources: servers stored as manually added, each queried on its
 * own thread, and servers that answer a UDP broadcast. getServerPrinters asks each server for its
 * print services over gRPC and turns them into PrinterServer objects. Manual threads and broadcast
 * handling share mPrinterServers, which is locked so each address is published at most once. With
 * mOnlyActive set, only servers and printers stored as enabled are kept.
 */
package com.dalvevan.printservice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.telsatix.nano.ServerPrintServiceGrpc;
import com.telsatix.nano.Print;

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

final class DiscoveryTask extends AsyncTask<Void, PrinterServer, Void>
{
	private static final String LOG_TAG = "DirectPrintService";
	/**
	 * Used both as the UDP discovery port and as the gRPC port of each server.
	 */
	static final int DIRECT_PRINT_SERVER_PORT = 9188;

	/**
	 * Addresses already published; shared between the manual-query threads and the background
	 * thread, so it is only touched under its own lock.
	 */
	private final ArrayList<PrinterServer> mPrinterServers;
	private final PrintersSharedPreference mSharedPreference;
	private OnProgressListener mOnProgressListener;
	/**
	 * When true, servers and printers not stored as enabled are skipped; when false, every one is
	 * reported together with its enabled flag.
	 */
	private final boolean mOnlyActive;

	public interface OnProgressListener
	{
		void onPostExecute();

		void onProgressUpdate(PrinterServer[] values);
	}

	public DiscoveryTask(Context context, boolean onlyActive)
	{
		mOnlyActive = onlyActive;
		mSharedPreference = new PrintersSharedPreference(context);
		mPrinterServers = new ArrayList<>();
	}

	public void setOnProgressListener(OnProgressListener listener)
	{
		mOnProgressListener = listener;
	}

	@Override
	protected void onProgressUpdate(PrinterServer... values)
	{
		if (mOnProgressListener != null) {
			mOnProgressListener.onProgressUpdate(values);
		}
	}

	@Override
	protected void onPostExecute(Void result)
	{
		if (mOnProgressListener != null) {
			mOnProgressListener.onPostExecute();
		}
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		// first get servers added manual
		final ArrayList<PrinterServer> printersServer = mSharedPreference.getServers();
		// The latch counts every stored server, but non-manual ones count down at once, so the
		// later await waits only for the manual-query threads.
		final CountDownLatch latch = new CountDownLatch(printersServer.size());
		for (final PrinterServer server : printersServer) {
			if (isCancelled()) {
				return null;
			}
			if (server.getManualAdded()) {
				new Thread(new Runnable() {
					public void run() {
						getServerPrinters(server.getAddress(), true);
						latch.countDown();
					}
				}).start();
			}
			else {
				latch.countDown();
			}
		}

		// discover servers by broadcast
		boolean find = false;
		boolean retry = !find;
		// Up to four attempts; retry is re-evaluated as !find after each attempt, so once any
		// server has answered no further attempt starts.
		attempts:
		for (int i = 0; retry && i < 4; retry = !find, i++) {
			if (isCancelled()) {
				return null;
			}
			DatagramSocket socket = null;
			Log.i(LOG_TAG, "Auto discovery attempt " + i);
			try {
				//Open a random port to send the package
				socket = new DatagramSocket();
				socket.setBroadcast(true);
				// The same request is sent to the global broadcast address and to each interface's
				// own broadcast address, because some networks do not pass the global one.
				final byte[] sendData = "DISCOVER_PRINT_SERVER_REQUEST".getBytes();
				// send request to the default broadcast address
				try {
					DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length,
							InetAddress.getByName("255.255.255.255"), DIRECT_PRINT_SERVER_PORT);
					socket.send(sendPacket);
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				// send request to all interfaces
				Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
				while (interfaces.hasMoreElements()) {
					if (isCancelled()) {
						return null;
					}
					NetworkInterface networkInterface = interfaces.nextElement();
					if (networkInterface.isLoopback() || !networkInterface.isUp()) {
						continue; // Do not want to use the loopback interface.
					}
					for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
						InetAddress broadcast = interfaceAddress.getBroadcast();
						if (broadcast == null) {
							continue;
						}
						try {
							DatagramPacket sendPacket = new DatagramPacket(
									sendData, sendData.length, broadcast, DIRECT_PRINT_SERVER_PORT);
							socket.send(sendPacket);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				//Wait for a response
				byte[] recvBuf = new byte[1024];
				DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
				// The receive timeout grows with each attempt: 10 s on attempt 0 and 40 s on
				// attempt 3. It applies to each receive call, not to the attempt as a whole.
				socket.setSoTimeout((i + 1) * 10000);
				ArrayList<String> ips = new ArrayList<>();
				// This loop ends by cancellation, by a SocketTimeoutException once responses stop,
				// or by an unexpected message.
				while (!isCancelled()) {
					socket.receive(receivePacket);
					if (isCancelled()) {
						return null;
					}
					String ip = receivePacket.getAddress().getHostAddress();
					Log.i(LOG_TAG, "Broadcast response from server: " + ip);
					// trim removes the unused zero bytes of the 1024-byte buffer before the text
					// is compared.
					String message = new String(receivePacket.getData()).trim();
					//Check if the message is correct, an unexpected one ends this attempt
					if (!message.equals("DISCOVER_PRINT_SERVER_RESPONSE")) {
						// Jumps to the next attempt; the finally block still closes the socket,
						// and no new attempt starts if a server was already found.
						continue attempts;
					}
					// add new server
					String addr = receivePacket.getAddress().getHostAddress();
					// ips removes duplicate replies within one attempt; duplicates across attempts
					// and manual entries are caught later by the mPrinterServers check.
					if (!addr.equals("") && !ips.contains(addr)) {
						ips.add(addr);
						Log.i(LOG_TAG, "getServerPrinters " + addr);
						// The query blocks, so the next reply is read only after this server has
						// been fully queried.
						getServerPrinters(addr, false);
						find = true;
					}
				}
				return null;
			}
			catch (SocketTimeoutException e) {
				// no more responses in this attempt
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				if (socket != null) {
					try {
						socket.close();
					}
					catch (Exception e) {
					}
				}
			}
		}
		try {
			// Waits for the manual-query threads before the task finishes, so onPostExecute
			// follows their results.
			latch.await();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}


	// get printers from server and publish them
	private void getServerPrinters(String serverAddr, boolean manualAdded)
	{
		// A server that is filtered out is neither queried nor published.
		boolean enabled = mSharedPreference.getEnableServer(serverAddr);
		if (enabled || !mOnlyActive) {
			if (isCancelled()) {
				return;
			}
			PrinterServer printerServer = new PrinterServer(serverAddr);
			printerServer.setManualAdded(mSharedPreference.getManualAdded(serverAddr));
			printerServer.setEnable(mSharedPreference.getEnableServer(serverAddr));
			Print.PrintServices services = null;
			ManagedChannel channel = null;
			try {
				// Connects without TLS on the discovery port.
				channel = ManagedChannelBuilder.forAddress(serverAddr, DIRECT_PRINT_SERVER_PORT)
						.usePlaintext(true)
						.build();
				if (!isCancelled()) {
					ServerPrintServiceGrpc.ServerPrintServiceBlockingStub stub = ServerPrintServiceGrpc.newBlockingStub(channel);
					services = stub.getPrintServices(new Print.Empty());
				}
				else {
					return;
				}
			}
			catch (Exception e) {
				// A failed query still yields a published server, marked unavailable and with no
				// printers. Its message is taken from the cause when one exists.
				printerServer.setUnavailable(true);
				Throwable cause = e.getCause();
				if (cause != null) {
					printerServer.setErrorMessage(cause.getMessage());
				}
				else {
					printerServer.setErrorMessage(e.getMessage());
				}
				e.printStackTrace();
			}
			finally {
				if (channel != null) {
					try {
						// Waits up to 5 s for the channel to close. An interrupt is re-flagged on
						// the thread rather than swallowed.
						channel.shutdown().awaitTermination(5, TimeUnit.SECONDS);
					}
					catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						Log.e(LOG_TAG, "Thread.currentThread().interrupt() ", e);
					}
				}
			}
			if (services != null) {
				// With no detailed print services, only printer names are used, and these printers
				// get no page sizes or resolutions.
				if (services.printService.length == 0) {
					for (String name : services.name) {
						if (isCancelled()) {
							return;
						}
						Log.i(LOG_TAG, "printer.mName " + name);
						enabled = mSharedPreference.getEnablePrinter(serverAddr, name);
						if (enabled || !mOnlyActive) {
							PrinterServer.DirectPrinter printer = new PrinterServer.DirectPrinter(name, serverAddr);
							printer.setEnable(enabled);
							printerServer.addPrinter(printer);
						}
					}
				}
				else {
					for (Print.PrintServ printService : services.printService) {
						if (isCancelled()) {
							return;
						}
						enabled = mSharedPreference.getEnablePrinter(serverAddr, printService.name);
						if (enabled || !mOnlyActive) {
							PrinterServer.DirectPrinter printer = new PrinterServer.DirectPrinter(printService.name, serverAddr);
							printer.setEnable(enabled);
							printerServer.addPrinter(printer);

							boolean hasDefaultPageSize = false;
							for (Print.PageSize ps : printService.pageSize) {
								// Page sizes with an empty label or with a non-positive width or
								// height are dropped.
								if (!Objects.equals(ps.label, "") && ps.widthMils > 0 && ps.heightMils > 0) {
									PrinterServer.PageSize size = new PrinterServer.PageSize(ps.label, ps.widthMils, ps.heightMils, ps.isDefault);
									printer.mPageSizes.add(size);
									if (ps.isDefault) {
										hasDefaultPageSize = true;
									}
								}
							}
							// If no kept size is marked default, the first kept size becomes the
							// default.
							if (!hasDefaultPageSize && printer.mPageSizes.size() > 0) {
								printer.mPageSizes.get(0).setIsDefault(true);
							}

							boolean hasDefaultResol = false;
							int resolNumberIndex = 0;
							for (Print.Resolution resolution : printService.resolution) {
								// The index counts skipped entries too: for entries [0x0,
								// 300x300], the kept resolution is labelled "R2".
								resolNumberIndex++;
								if (resolution.horizontalDpi != 0 && resolution.verticalDpi != 0) {
									PrinterServer.Resol resol = new PrinterServer.Resol(
											"R" + resolNumberIndex, resolution.horizontalDpi, resolution.verticalDpi, resolution.isDefault);
									printer.mResolutions.add(resol);
									if (resolution.isDefault) {
										hasDefaultResol = true;
									}
								}
							}
							if (!hasDefaultResol && printer.mResolutions.size() > 0) {
								printer.mResolutions.get(0).setIsDefault(true);
							}
						}
					}
				}
			}
			// Checking and adding under one lock keeps two threads from publishing the same
			// address.
			synchronized (mPrinterServers) {
				for (PrinterServer server : mPrinterServers) {
					if (server.getAddress().equals(printerServer.getAddress())) {
						return;
					}
				}
				mPrinterServers.add(printerServer);
			}
			publishProgress(printerServer);
		}
	}
}
