package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Stand-in for the maker's backend, which the app reaches at R.string.backend_url: one small HTTP
 * server on loopback (JDK HttpServer). Each endpoint takes a JSON body and answers JSON; add one
 * with a route(...) line in the constructor and a method beside install.
 * Start it as the README says (the class path needs gson too): backend.BackendStub [port] (default 8765).
 */
public class BackendStub {
    public static final int PORT = 8765;
    private static final Gson gson = new Gson();

    /** The device params of each install reported (POST /install). */
    public final List<Map<String, Object>> installs = new CopyOnWriteArrayList<>();
    /** The notifications the app has posted (POST /notification): title, message, type, params. */
    public final List<Map<String, Object>> notifications = new CopyOnWriteArrayList<>();
    /** Each sync of the best scores (POST /score): {"scores": [{category, title, score, time, ratio}]}. */
    public final List<Map<String, Object>> scores = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("/install", this::install);
        route("/notification", this::notification);
        route("/score", this::score);
    }

    /** Binds the port (waiting up to 10 s while another run holds it) and starts serving. */
    public static BackendStub start(int port) throws IOException, InterruptedException {
        for (int attempt = 0; ; attempt++) {
            try {
                BackendStub stub = new BackendStub(port);
                stub.server.start();
                return stub;
            } catch (BindException e) {
                if (attempt == 50) throw e;
                Thread.sleep(200);
            }
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void route(String path, Function<Map<String, Object>, Object> handler) {
        server.createContext(path, exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                Map<String, Object> body = gson.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
                byte[] reply = gson.toJson(handler.apply(body)).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            } catch (RuntimeException e) {
                exchange.sendResponseHeaders(400, -1);
            } finally {
                exchange.close();
            }
        });
    }

    private Object install(Map<String, Object> device) {
        installs.add(device);
        return Map.of("status", "ok", "installs", installs.size());
    }

    private Object notification(Map<String, Object> notification) {
        notifications.add(notification);
        return Map.of("status", "ok", "notifications", notifications.size());
    }

    private Object score(Map<String, Object> body) {
        scores.add(body);
        return Map.of("status", "ok");
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
    }
}
