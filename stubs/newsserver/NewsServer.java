/*
 * Stand-in for the news server, for tests and the example only: a small HTTP server on the JDK's
 * com.sun.net.httpserver that answers the client's requests from news.json beside this file, keeps
 * its users, their views and acknowledgements in memory, and serves the campaigns' placeholder
 * media from this folder.
 */
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class NewsServer {
    private final File directory;
    private final HttpServer http;
    /** What the server answers from: news.json, as loaded by load(). */
    public JSONObject data;
    /** Each user's record by id: support_id, the last session POST, sessions, views, acknowledged. */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();

    /**
     * Starts a server on a free port of this machine, answering from the news.json in directory.
     */
    public NewsServer(File directory) throws IOException, JSONException {
        this.directory = directory;
        load();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/game/", exchange -> respond(exchange, () -> game()));
        http.createContext("/session/", exchange -> respond(exchange, () -> session(exchange)));
        http.createContext("/campaign_view/", exchange -> respond(exchange, () -> campaignView(exchange)));
        http.createContext("/ack_content/", exchange -> respond(exchange, () -> acknowledge(exchange)));
        http.createContext("/more_games/", exchange -> respond(exchange, () -> moreGames(exchange)));
        http.createContext("/media/", this::media);
        http.start();
    }

    public void load() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(new File(directory, "news.json").toPath()), StandardCharsets.UTF_8));
    }

    /** host:port, for the noodlenews.server setting. */
    public String address() {
        return http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    private interface Reply {
        Object get() throws Exception;
    }

    private JSONObject game() throws JSONException {
        return data.getJSONObject("game");
    }

    private JSONObject session(HttpExchange exchange) throws IOException, JSONException {
        JSONObject posted = body(exchange);
        String id = posted.isNull("id") ? UUID.randomUUID().toString() : posted.getString("id");
        JSONObject user = user(id);
        user.put("session", posted);
        user.put("sessions", user.getInt("sessions") + 1);

        JSONArray responses = new JSONArray();
        JSONArray all = data.getJSONArray("support_responses");
        for (int i = 0; i < all.length(); i++) {
            if (!contains(user.getJSONArray("acknowledged"), all.getJSONObject(i).getInt("id"))) {
                responses.put(all.getJSONObject(i));
            }
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        return new JSONObject()
                .put("id", id)
                .put("support_id", user.getString("support_id"))
                .put("campaigns", new JSONArray(data.getJSONArray("campaigns").toString().replace("{server}", base)))
                .put("support_responses", responses);
    }

    private JSONObject campaignView(HttpExchange exchange) throws IOException, JSONException {
        JSONObject view = body(exchange);
        user(view.getString("id")).getJSONArray("views").put(view);
        return new JSONObject();
    }

    private JSONObject acknowledge(HttpExchange exchange) throws IOException, JSONException {
        JSONObject posted = body(exchange);
        JSONArray acknowledged = user(posted.getString("id")).getJSONArray("acknowledged");
        JSONArray ids = posted.getJSONArray("support_ids");
        for (int i = 0; i < ids.length(); i++) {
            acknowledged.put(ids.getInt(i));
        }
        return new JSONObject();
    }

    /** A page linking the studio's other games. */
    private String moreGames(HttpExchange exchange) throws JSONException {
        String query = exchange.getRequestURI().getQuery();
        StringBuilder page = new StringBuilder("<html><body><h1>More games</h1><ul>");
        JSONObject games = game().getJSONObject("games");
        for (Iterator<String> it = games.keys(); it.hasNext(); ) {
            String bundleId = it.next();
            if (query == null || !query.contains("bundle_id=" + bundleId)) {
                page.append("<li><a href=\"market://details?id=").append(bundleId).append("\">")
                        .append(games.getJSONObject(bundleId).getString("name")).append("</a></li>");
            }
        }
        return page.append("</ul></body></html>").toString();
    }

    private void media(HttpExchange exchange) throws IOException {
        File file = new File(directory, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private JSONObject user(String id) throws JSONException {
        JSONObject user = users.get(id);
        if (user == null) {
            user = new JSONObject()
                    .put("support_id", "NN-" + id.substring(0, 8).toUpperCase())
                    .put("sessions", 0)
                    .put("views", new JSONArray())
                    .put("acknowledged", new JSONArray());
            users.put(id, user);
        }
        return user;
    }

    private static boolean contains(JSONArray array, int value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getInt(i) == value) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, Reply reply) throws IOException {
        int status = 200;
        String text;
        try {
            Object answer = reply.get();
            text = answer.toString();
            exchange.getResponseHeaders().set("Content-Type",
                    answer instanceof JSONObject ? "application/json; charset=utf-8" : "text/html; charset=utf-8");
        } catch (Exception e) {
            status = 400;
            text = String.valueOf(e.getMessage());
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
