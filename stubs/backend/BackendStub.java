/*
 * Every route reads the request body as a JSON map with Gson, hands it to its handler and sends
 * back the handler's result as JSON with status 200. A RuntimeException, such as malformed JSON, a
 * missing field or a wrong cast, gives status 400 with no body. The install, notification, score,
 * answers and chat handlers append each body to a public thread-safe list that tests read from
 * other threads. The account handlers share the accounts map keyed by auth key: verify makes a
 * 5000-token account and a six-digit code, and confirm swaps that code for the key. chat charges
 * one token per word of the messages and of its reply, with paid tokens floored at 0. reset moves
 * the account to a new key, and purchase returns a link to the /pay page.
 */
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
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.Function;

/**
 * Stand-in for the maker's backend, which the app reaches at R.string.backend_url: one small HTTP
 * server on loopback (JDK HttpServer). Each endpoint takes a JSON body and answers JSON; add one
 * with a route(...) line in the constructor and a method beside install. It holds the tutor's
 * accounts and token balances in memory, and its purchase page never takes a payment.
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
    /** Each classroom chat synced on its Clear (POST /answers): {"key", "answers": [{item, role, text, timestamp}]}. */
    public final List<Map<String, Object>> answerSyncs = new CopyOnWriteArrayList<>();
    /** Each tutor chat request (POST /chat): messages (role, content), temperature, model, auth_key, email. */
    public final List<Map<String, Object>> chats = new CopyOnWriteArrayList<>();
    /** The verification code last sent to each email address (POST /verify). */
    public final Map<String, String> sentCodes = new ConcurrentHashMap<>();
    /** The key of the account made for each email address, handed over when its code comes back (POST /confirm). */
    private final Map<String, String> keysByEmail = new ConcurrentHashMap<>();
    /** Free and paid tokens of each tutor account by its key; "" is the guest who has not verified an email. */
    private final Map<String, int[]> accounts = new ConcurrentHashMap<>(Map.of("", new int[]{2000, 0}));
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    private BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("/install", this::install);
        route("/notification", this::notification);
        route("/score", this::score);
        route("/answers", this::answers);
        route("/chat", this::chat);
        route("/verify", this::verify);
        route("/confirm", this::confirm);
        route("/reset", this::reset);
        route("/balance", this::balance);
        route("/purchase", this::purchase);
        server.createContext("/pay", exchange -> {
            byte[] page = ("<html><body><h3>Payment not made</h3><p>This stand-in takes no payments: "
                    + "your token balance is unchanged.</p></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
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

    private Object answers(Map<String, Object> body) {
        answerSyncs.add(body);
        return Map.of("status", "ok");
    }

    private static Map<String, Object> answer(boolean success, String message, Map<String, Object> data) {
        Map<String, Object> answer = new HashMap<>(Map.of("success", success, "message", message));
        if (data != null) answer.put("data", data);
        return answer;
    }

    private static Map<String, Object> balances(int[] account) {
        return new HashMap<>(Map.of("free_token", account[0], "paid_token", account[1]));
    }

    private int[] account(Map<String, Object> body) {
        Object key = body.get("auth_key");
        return accounts.get(key == null ? "" : key.toString());
    }

    private static int words(String text) {
        return text.trim().isEmpty() ? 0 : text.trim().split("\\s+").length;
    }

    /**
     * The tutor's reply to the last user message: it repeats the question, counts the messages it
     * was given, and hands back each plotfunc, chartfunc and mapfunc code the question holds. Each
     * word read or written costs a token, free tokens first.
     */
    private Object chat(Map<String, Object> body) {
        chats.add(body);
        int[] account = account(body);
        if (account == null) return answer(false, "This account is not known: verify your email again.", null);
        if (account[0] + account[1] <= 0)
            return answer(false, "You have no tokens left. Buy tokens in the tutor's settings.", balances(account));
        List<Map<String, String>> messages = (List<Map<String, String>>) body.get("messages");
        String question = "";
        int cost = 0;
        for (Map<String, String> message : messages) {
            if (message.get("role").equals("user")) question = message.get("content");
            cost += words(message.get("content"));
        }
        Pattern drawing = Pattern.compile("(plotfunc|chartfunc|mapfunc)\\[[^\\[\\]]+\\]");
        String asked = drawing.matcher(question).replaceAll("").replace("&", "&amp;").replace("<", "&lt;");
        StringBuilder reply = new StringBuilder("You asked: <i>" + asked + "</i><br>I read " + (messages.size() - 1)
                + " messages of our conversation (" + body.get("model") + ").");
        Matcher code = drawing.matcher(question);
        while (code.find()) reply.append("\n```").append(code.group()).append("```");
        cost += words(reply.toString());
        int free = Math.min(cost, account[0]);
        account[0] -= free;
        account[1] = Math.max(0, account[1] - (cost - free));
        Map<String, Object> data = balances(account);
        data.put("content", reply.toString());
        return answer(true, "", data);
    }

    /** Makes an account for the email with free tokens, and sends it a code; the app gets only the balances. */
    private Object verify(Map<String, Object> body) {
        Object email = body.get("email");
        if (email == null || !email.toString().contains("@")) return answer(false, "Give a valid email address.", null);
        String code = String.format("%06d", random.nextInt(1000000)), key = UUID.randomUUID().toString();
        int[] account = {5000, 0};
        accounts.put(key, account);
        sentCodes.put(email.toString(), code);
        keysByEmail.put(email.toString(), key);
        return answer(true, "A verification code has been sent to " + email + ".", balances(account));
    }

    /** Hands the app the key of the email's account when the code last sent to that email comes back. */
    private Object confirm(Map<String, Object> body) {
        String email = String.valueOf(body.get("email"));
        if (!String.valueOf(body.get("code")).equals(sentCodes.get(email))) return answer(false, "Invalid verification code", null);
        return answer(true, "Your account has been successfully verified.", Map.of("auth_key", keysByEmail.get(email)));
    }

    /** Gives the account a new key; the old one stops working. */
    private Object reset(Map<String, Object> body) {
        int[] account = account(body);
        if (account == null || "".equals(body.get("auth_key"))) return answer(false, "No account has this code: verify your email.", null);
        accounts.remove(body.get("auth_key").toString());
        String key = UUID.randomUUID().toString();
        accounts.put(key, account);
        Map<String, Object> data = balances(account);
        data.put("auth_key", key);
        return answer(true, "Your account code has been reset.", data);
    }

    private Object balance(Map<String, Object> body) {
        int[] account = account(body);
        if (account == null) return answer(false, "No account has this code: verify your email.", null);
        return answer(true, "Free tokens: " + account[0] + ", paid tokens: " + account[1] + ".", balances(account));
    }

    /** The page where the tokens would be paid for; this stand-in's page takes no payment. */
    private Object purchase(Map<String, Object> body) {
        int tokens = ((Number) body.get("tokens")).intValue();
        if (account(body) == null || "".equals(body.get("auth_key"))) return answer(false, "Verify your email before buying tokens.", null);
        String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/pay?tokens=" + tokens;
        return answer(true, "Proceed to pay \u20a6" + tokens / 100 + " for " + tokens + " tokens.", Map.of("url", url));
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
    }
}
