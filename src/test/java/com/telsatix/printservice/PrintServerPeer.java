/*
 * Starts the print server program as a separate JVM, using the test classpath and one argument per
 * printer, and waits until it reports that it is listening. A daemon thread copies the process's
 * merged output into log. The constructor, logged and the tests read log under its own lock. Use
 * it in try-with-resources or close it in tearDown, so that the process ends before the next test
 * starts another. waitFor is shared by the tests to poll for conditions that change on background
 * threads.
 */
package com.telsatix.printservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the print server stand-in (stubs/printserver) as a program of its own, the app's peer on
 * 127.0.0.1 in the tests' network namespace, and waits on the app's main looper.
 */
final class PrintServerPeer implements AutoCloseable {
    /**
     * A new temporary directory for each instance, passed to the server as --out.
     */
    final File out;
    final List<String> log = new ArrayList<>();
    private final Process mProcess;

    PrintServerPeer(String... printers) throws Exception {
        out = Files.createTempDirectory("printed").toFile();
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "printserver.PrintServer", "--host", "127.0.0.1", "--out", out.getPath()));
        command.addAll(Arrays.asList(printers));
        // Merging stderr into stdout lets one reader drain both; an undrained pipe could block the
        // child process.
        mProcess = new ProcessBuilder(command).redirectErrorStream(true).start();
        CountDownLatch listening = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(mProcess.getInputStream()))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    synchronized (log) {
                        log.add(line);
                    }
                    // The latch opens at the first line with this prefix; later lines keep being
                    // logged.
                    if (line.startsWith("print server listening")) listening.countDown();
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread cannot keep the test JVM alive if the process never closes its output.
        reader.setDaemon(true);
        reader.start();
        // Fails after 30 seconds, with whatever the server printed (for example a startup error)
        // in the message.
        assertTrue("the print server did not start: " + log, listening.await(30, TimeUnit.SECONDS));
    }

    /**
     * Returns the first logged line starting with prefix, or null if there is none yet. Lines
     * arrive asynchronously, so a caller may need to wait first.
     */
    String logged(String prefix) {
        synchronized (log) {
            for (String line : log) {
                if (line.startsWith(prefix)) return line;
            }
        }
        return null;
    }

    @Override
    public void close() throws Exception {
        // destroy is followed by waitFor so that the process has exited before close returns.
        mProcess.destroy();
        mProcess.waitFor();
    }

    /** Runs the main looper until the condition holds, as Android would while the app waits. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 90-second deadline. Each round runs pending main-looper tasks, then sleeps 50 ms so
        // background threads can make progress.
        long end = System.currentTimeMillis() + 90_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
