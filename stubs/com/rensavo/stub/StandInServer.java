package com.rensavo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the game's servers (patch CDN, ID check, community, asset server): answers a GET
 * or POST with the file at the request's path under a root folder (stubs/www), 404 where there
 * is none. The query string and the body are read and ignored.
 */
public class StandInServer {
    private final HttpServer server;

    public StandInServer(int port, final File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            try (InputStream body = exchange.getRequestBody()) {
                body.readAllBytes();
            }
            File file = new File(root, exchange.getRequestURI().getPath());
            boolean found = file.isFile();
            byte[] answer = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            System.out.println("StandInServer " + exchange.getRequestMethod() + " "
                    + exchange.getRequestURI() + " -> " + (found ? 200 : 404));
            exchange.sendResponseHeaders(found ? 200 : 404, found ? answer.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * java com.rensavo.stub.StandInServer PORT [ROOT]
     */
    public static void main(String[] args) throws IOException {
        new StandInServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/www"));
    }
}
