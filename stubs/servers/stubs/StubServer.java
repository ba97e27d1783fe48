/*
 * Base of the loopback stand-ins for the remote services that this machine can't reach: an HTTP
 * server of the JDK on an ephemeral loopback port that keeps every request it received.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds to port 0 on loopback, so the system picks a free port, which port() then reports.
 * handle() records each request under the object's lock before answer() runs, and any exception
 * from answer() becomes a 500 carrying the exception text.
 */
public abstract class StubServer implements HttpHandler {
    private final HttpServer server;
    private final List<String> received = new ArrayList<>();

    protected StubServer(HttpServer server) throws IOException {
        this.server = server;
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Each request received, as "METHOD uri" and its body when it has one. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        synchronized (this) {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        }
        try {
            answer(exchange, body);
        } catch (Exception e) {
            send(exchange, 500, e.toString());
        }
    }

    protected abstract void answer(HttpExchange exchange, String body) throws Exception;

    protected static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    protected static String readData(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/servers", name)), StandardCharsets.UTF_8);
    }
}
