package com.bridavia.arcamera;

import com.bridavia.arcamera.server.AppServer;

/**
 * The server stand-in for the tests and the start: one instance on the port that the app's
 * server_url setting names, started before the first application is created.
 */
public final class TestServer {
    private static AppServer server;

    private TestServer() {
    }

    public static synchronized AppServer start() {
        if (server == null) {
            server = AppServer.start(18080);
        }
        return server;
    }
}
