// Stand-in for Firebase Cloud Messaging's legacy send endpoint (POST {base}/send), run on loopback.
package fcm;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class SendServer {
    private final HttpServer server;
    private final List<JsonObject> messages = new CopyOnWriteArrayList<>();
    private final AtomicLong nextId = new AtomicLong(1);

    public SendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Every message taken so far, in the order it came. */
    public List<JsonObject> messages() {
        return messages;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/send")) {
            reply(exchange, 404, "{\"error\":\"not found\"}");
        } else if (auth == null || !auth.startsWith("key=") || auth.length() == 4) {
            reply(exchange, 401, "{\"error\":\"missing Authorization key\"}");
        } else {
            JsonObject message = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            messages.add(message);
            System.out.println("push: " + message);
            reply(exchange, 200, answer(message).toString());
        }
    }

    private JsonObject answer(JsonObject message) {
        JsonObject answer = new JsonObject();
        if (message.has("to") && message.get("to").getAsString().startsWith("/topics/")) {
            answer.addProperty("message_id", nextId.getAndIncrement());
            return answer;
        }
        JsonArray ids = message.has("registration_ids") ? message.getAsJsonArray("registration_ids") : new JsonArray();
        if (message.has("to")) {
            ids.add(message.get("to"));
        }
        JsonArray results = new JsonArray();
        int success = 0;
        for (int i = 0; i < ids.size(); i++) {
            JsonObject result = new JsonObject();
            // Only an empty token fails in this stub; FCM also reports errors such as
            // InvalidRegistration or NotRegistered for malformed or unregistered tokens, which
            // this stub counts as delivered.
            if (ids.get(i).getAsString().isEmpty()) {
                result.addProperty("error", "InvalidRegistration");
            } else {
                result.addProperty("message_id", "0:" + nextId.getAndIncrement());
                success++;
            }
            results.add(result);
        }
        answer.addProperty("multicast_id", nextId.getAndIncrement());
        answer.addProperty("success", success);
        answer.addProperty("failure", ids.size() - success);
        answer.add("results", results);
        return answer;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new SendServer(port);
        System.out.println("FCM send stand-in on http://127.0.0.1:" + port + "/fcm/send");
    }
}
