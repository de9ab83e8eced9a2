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
    private static AppServer server;

    private TestServer() {
    }

    public static synchronized AppServer start() {
        if (server == null) {
            try {
                String setting = new String(Files.readAllBytes(Paths.get("src/main/res/values/server.xml")));
                Matcher port = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(setting);
                port.find();
                server = AppServer.start(Integer.parseInt(port.group(1)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }
}
