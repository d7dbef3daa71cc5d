package com.project.paseapplication;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Runs the server stand-in (stubs/server) for the tests and waits for the app's replies. */
final class Support {

    private Support() {
    }

    /** Starts the stand-in on a free port once per run and points Http.BASEURL at it. */
    static void startServer() throws Exception {
        String port = System.getProperty("pase.port");
        if (port == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = "" + socket.getLocalPort();
            }
            System.setProperty("pase.port", port);
            System.setProperty("pase.baseurl", "http://127.0.0.1:" + port + "/json/");
        }
        if (System.getProperties().get("pase.server") == null) {
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/server/PaseServer.java", port).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            System.getProperties().put("pase.server", server);
            long deadline = System.currentTimeMillis() + 60000;
            while (true) {
                try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port))) {
                    break;
                } catch (Exception e) {
                    assertTrue("server stand-in did not start", System.currentTimeMillis() < deadline);
                    Thread.sleep(100);
                }
            }
        }
    }

    /** Stops the stand-in; the next startServer starts a new one on the same port. */
    static void stopServer() throws Exception {
        Process server = (Process) System.getProperties().remove("pase.server");
        server.destroy();
        server.waitFor();
    }

    /** Posts a form to the stand-in directly, as another customer's app would. */
    static void post(String page, String... namesAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8)).append('&');
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("pase.baseurl") + page).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        connection.getInputStream().readAllBytes();
    }

    /** The stand-in's answer to a GET of the page. */
    static String get(String page) throws Exception {
        return new String(new URL(System.getProperty("pase.baseurl") + page).openStream().readAllBytes(),
                StandardCharsets.UTF_8);
    }

    /** Runs the main looper until done holds, as the app's network replies arrive on it. */
    static void waitFor(BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
