package printserver;

import com.telsatix.nano.Print;
import com.telsatix.nano.ServerPrintServiceGrpc;

import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the print server that runs on a PC, which this project does not have. It speaks the
 * app's protocol on port 9218: it answers each UDP DISCOVER_PRINT_SERVER_REQUEST with
 * DISCOVER_PRINT_SERVER_RESPONSE, and serves ServerPrintService over gRPC. GetPrintServices lists
 * the printers it was started with; Print writes each job's bytes to a file in the output folder
 * and logs the job's PrintInfo. It drives no printer.
 *
 * <pre>
 * PrintServer [--host ADDRESS] [--out FOLDER] PRINTER...
 * PRINTER: NAME[|SIZE,SIZE...[|RESOLUTION,RESOLUTION...]]
 * SIZE: LABEL:WIDTHxHEIGHT in mils, RESOLUTION: HORIZONTALxVERTICAL in dpi; a trailing * marks
 * the default.
 * </pre>
 * When no printer is given sizes or resolutions, it answers with names only, as older servers do.
 */
public class PrintServer {
    static final int PORT = 9218;
    static final String REQUEST = "DISCOVER_PRINT_SERVER_REQUEST";
    static final String RESPONSE = "DISCOVER_PRINT_SERVER_RESPONSE";

    private final Print.PrintServices mServices = new Print.PrintServices();
    private final File mOut;
    private final AtomicInteger mJobs = new AtomicInteger();

    PrintServer(File out, List<String> printers) {
        mOut = out;
        List<String> names = new ArrayList<>();
        List<Print.PrintServ> services = new ArrayList<>();
        boolean namesOnly = true;
        for (String spec : printers) {
            String[] parts = spec.split("\\|", -1);
            Print.PrintServ serv = new Print.PrintServ();
            serv.name = parts[0];
            if (parts.length > 1 && !parts[1].isEmpty()) {
                serv.pageSize = parseSizes(parts[1]);
            }
            if (parts.length > 2 && !parts[2].isEmpty()) {
                serv.resolution = parseResolutions(parts[2]);
            }
            namesOnly &= parts.length == 1;
            names.add(serv.name);
            services.add(serv);
        }
        mServices.name = names.toArray(new String[0]);
        if (!namesOnly) {
            mServices.printService = services.toArray(new Print.PrintServ[0]);
        }
    }

    private static Print.PageSize[] parseSizes(String list) {
        String[] items = list.split(",");
        Print.PageSize[] sizes = new Print.PageSize[items.length];
        for (int i = 0; i < items.length; i++) {
            String item = items[i];
            int colon = item.lastIndexOf(':');
            String[] mils = item.substring(colon + 1).replace("*", "").split("x");
            sizes[i] = new Print.PageSize();
            sizes[i].label = item.substring(0, colon);
            sizes[i].widthMils = Integer.parseInt(mils[0]);
            sizes[i].heightMils = Integer.parseInt(mils[1]);
            sizes[i].isDefault = item.endsWith("*");
        }
        return sizes;
    }

    private static Print.Resolution[] parseResolutions(String list) {
        String[] items = list.split(",");
        Print.Resolution[] resolutions = new Print.Resolution[items.length];
        for (int i = 0; i < items.length; i++) {
            String[] dpi = items[i].replace("*", "").split("x");
            resolutions[i] = new Print.Resolution();
            resolutions[i].horizontalDpi = Integer.parseInt(dpi[0]);
            resolutions[i].verticalDpi = Integer.parseInt(dpi[1]);
            resolutions[i].isDefault = items[i].endsWith("*");
        }
        return resolutions;
    }

    private ServerServiceDefinition service() {
        return ServerServiceDefinition.builder(ServerPrintServiceGrpc.SERVICE_NAME)
                .addMethod(ServerPrintServiceGrpc.getGetPrintServicesMethod(),
                        ServerCalls.asyncUnaryCall((Print.Empty request, StreamObserver<Print.PrintServices> response) -> {
                            response.onNext(mServices);
                            response.onCompleted();
                        }))
                .addMethod(ServerPrintServiceGrpc.getPrintMethod(),
                        ServerCalls.asyncClientStreamingCall(this::print))
                .build();
    }

    private StreamObserver<Print.PrintContent> print(StreamObserver<Print.PrintResponse> response) {
        return new StreamObserver<Print.PrintContent>() {
            private Print.PrintInfo mInfo;
            private final ByteArrayOutputStream mContent = new ByteArrayOutputStream();

            @Override
            public void onNext(Print.PrintContent content) {
                if (content.hasPrintInfo()) {
                    mInfo = content.getPrintInfo();
                } else if (content.hasContent()) {
                    mContent.write(content.getContent(), 0, content.getContent().length);
                }
            }

            @Override
            public void onError(Throwable t) {
                System.out.println("print failed: " + t);
            }

            @Override
            public void onCompleted() {
                File file = new File(mOut, "job-" + mJobs.incrementAndGet() + ".bin");
                try {
                    Files.write(file.toPath(), mContent.toByteArray());
                    System.out.println("printed " + file.getName() + " (" + mContent.size() + " bytes) "
                            + (mInfo == null ? "without PrintInfo" : describe(mInfo)));
                    response.onNext(new Print.PrintResponse());
                    response.onCompleted();
                } catch (IOException e) {
                    response.onError(e);
                }
            }
        };
    }

    private static String describe(Print.PrintInfo info) {
        return "printerName=" + info.printerName + " label=" + info.label + " mediaSize=" + info.mediaSize
                + " orientation=" + info.orientation + " pageSize=" + info.pageSizeWidth + "x" + info.pageSizeHeight
                + " colorMode=" + info.colorMode + " duplexMode=" + info.duplexMode + " copies=" + info.copies
                + " creationTime=" + info.creationTime;
    }

    /** Answers discovery requests on the UDP port until the socket is closed. */
    private void answerDiscovery(DatagramSocket socket) {
        byte[] buffer = new byte[1024];
        byte[] answer = RESPONSE.getBytes(StandardCharsets.US_ASCII);
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).trim();
                if (REQUEST.equals(request)) {
                    socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!socket.isClosed()) System.out.println("discovery: " + e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        String host = "0.0.0.0";
        File out = new File(".");
        List<String> printers = new ArrayList<>(Arrays.asList(args));
        while (!printers.isEmpty() && printers.get(0).startsWith("--")) {
            String option = printers.remove(0);
            String value = printers.remove(0);
            if (option.equals("--host")) host = value;
            else if (option.equals("--out")) out = new File(value);
            else throw new IllegalArgumentException("unknown option " + option);
        }
        out.mkdirs();
        PrintServer printServer = new PrintServer(out, printers);
        Server server = NettyServerBuilder.forAddress(new InetSocketAddress(host, PORT))
                .addService(printServer.service()).build().start();
        DatagramSocket socket = new DatagramSocket(PORT);
        Thread discovery = new Thread(() -> printServer.answerDiscovery(socket));
        discovery.setDaemon(true);
        discovery.start();
        System.out.println("print server listening on " + host + ":" + PORT + " with " + printers);
        server.awaitTermination();
    }
}
