package com.bridavia.arcamera;

import com.bridavia.arcamera.server.AppServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server stand-in for the tests and the start: one instance on the port of the app's
 * server_url setting, started before the first application is created.
 */
public final class TestServer {
    /**
     * Test classes of another graphics mode run in another Robolectric sandbox, with their own copy
     * of this class: under this key the JVM keeps how to stop the server that holds the port.
     */
    private static final String STOP = "arcamera.testserver.stop";
    private static AppServer server;
    private static Runnable stop;

    private TestServer() {
    }

    public static synchronized AppServer start() {
        // a pooled connection to a server that another sandbox stopped must not be reused
        System.setProperty("http.keepAlive", "false");
        Object running = System.getProperties().get(STOP);
        if (server == null || running != stop) {
            if (running instanceof Runnable) {
                ((Runnable) running).run();
            }
            try {
                String setting = new String(Files.readAllBytes(Paths.get("src/main/res/values/server.xml")));
                Matcher port = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(setting);
                port.find();
                AppServer started = AppServer.start(Integer.parseInt(port.group(1)));
                server = started;
                stop = started::stop;
                System.getProperties().put(STOP, stop);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }
}
