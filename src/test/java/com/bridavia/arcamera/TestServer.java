package com.bridavia.arcamera;

import com.bridavia.arcamera.server.AppServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server stand-in for the tests and the start: one instance on the port of the app's
 * server_url setting, started before the first application is created. Each Robolectric sandbox
 * (e.g. one per graphics mode) loads its own copy of this class, so the running instance is kept
 * in the JVM's properties; a sandbox that does not own it stops it and starts its own.
 */
public final class TestServer {
    private static final String KEY = "arcamera.test.server";
    private static AppServer server;

    private TestServer() {
    }

    public static synchronized AppServer start() {
        Object running = System.getProperties().get(KEY);
        if (server == null || running != server) {
            try {
                if (running != null) {
                    running.getClass().getMethod("stop").invoke(running);
                }
                String setting = new String(Files.readAllBytes(Paths.get("src/main/res/values/server.xml")));
                Matcher port = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(setting);
                port.find();
                server = AppServer.start(Integer.parseInt(port.group(1)));
                System.getProperties().put(KEY, server);
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }
}
