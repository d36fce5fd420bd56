/*
 * Stand-in for the ad server (an ad service, not rebuilt here). It serves the ad lists of a JSON
 * file, an object keyed by list id, and prints each report it receives on one line. It listens on
 * loopback only, at the port given (0 picks a free one):
 *
 *   POST /adList {"adListId":".."} -> {"code":1,"message":"ok","data":<the list>}, or code 0 for an
 *                                     unknown id
 *   POST /report {..}              -> {"code":1,"message":"ok","data":null}
 *
 * Run (see the README): standin.AdServer <ad-lists.json> <port>
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {

    private final HttpServer server;
    private final List<String> reports = new CopyOnWriteArrayList<>();

    public AdServer(JsonObject adLists, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/adList", exchange -> {
            String adListId = readBody(exchange).get("adListId").getAsString();
            JsonElement adList = adLists.get(adListId);
            if (adList == null) {
                reply(exchange, 0, "unknown ad list: " + adListId, null);
            } else {
                reply(exchange, 1, "ok", adList);
            }
        });
        server.createContext("/report", exchange -> {
            String report = readBody(exchange).toString();
            reports.add(report);
            System.out.println(report);
            reply(exchange, 1, "ok", null);
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The reports received so far, in order */
    public List<String> getReports() {
        return reports;
    }

    private static JsonObject readBody(HttpExchange exchange) {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static void reply(HttpExchange exchange, int code, String message, JsonElement data) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("message", message);
        body.add("data", data);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        String adLists = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        AdServer adServer = new AdServer(JsonParser.parseString(adLists).getAsJsonObject(), Integer.parseInt(args[1]));
        System.out.println("ad server on 127.0.0.1:" + adServer.getPort());
    }
}
