/*
 * Stand-in for the magazine's backend server, which can't be had here. A small HTTP server over
 * stubs/catalogue.json that answers in the JSON-RPC shape the app reads ("result", or "error" with
 * a code), started in-process by the tests and the start example on the port that url_root and
 * url_backend name. Its billing side always answers unpaid: only free issues can be downloaded or
 * opened, and the cart page never reports a finished payment.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubBackend {

    public static final int PORT = 18089;
    private static final Path ROOT = Paths.get("stubs");
    private static final int NOT_PAID = 402;
    private static final int NOT_FOUND = 404;
    private static final int METHOD_NOT_FOUND = -32601;

    private final JsonObject catalogue;

    private StubBackend(JsonObject catalogue) {
        this.catalogue = catalogue;
    }

    /**
     * Starts the server once per JVM. Robolectric loads this class anew in each sandbox, so the
     * guard is a system property rather than a static field.
     */
    public static void start() throws IOException {
        if (System.getProperties().putIfAbsent("stub.backend.port", String.valueOf(PORT)) != null) {
            return;
        }
        JsonObject catalogue;
        try (Reader reader = Files.newBufferedReader(ROOT.resolve("catalogue.json"))) {
            catalogue = JsonParser.parseReader(reader).getAsJsonObject();
        }
        StubBackend backend = new StubBackend(catalogue);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/api/", backend::api);
        server.createContext("/site/cart", backend::cart);
        server.createContext("/img/", backend::image);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private void api(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
        String id = path.length > 1 ? path[1] : "";
        JsonObject answer = new JsonObject();
        switch (path[0]) {
            case "getStorefront":
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answer.add("result", storefront(form(body).get("filter")));
                break;
            case "getFilter":
                answer.add("result", catalogue.get("filters"));
                break;
            case "getIssue":
            case "getTeaserIssue":
                JsonObject issue = findIssue(id);
                Map<String, String> screen = form(exchange.getRequestURI().getRawQuery());
                if (issue == null) {
                    answer.add("error", error(NOT_FOUND, "no issue " + id));
                } else if (path[0].equals("getIssue") && !isFree(issue)) {
                    answer.add("error", error(NOT_PAID, "issue " + id + " is not paid"));
                } else if (path[0].equals("getTeaserIssue") && !issue.get("hasTeaser").getAsBoolean()) {
                    answer.add("error", error(NOT_FOUND, "issue " + id + " has no teaser"));
                } else {
                    int pages = path[0].equals("getIssue") ? Integer.MAX_VALUE : issue.get("teaserPages").getAsInt();
                    answer.add("result", content(issue, pages, screen));
                }
                break;
            case "getComments":
                JsonElement comments = catalogue.getAsJsonObject("comments").get(id);
                answer.add("result", comments != null ? comments : new JsonArray());
                break;
            default:
                answer.add("error", error(METHOD_NOT_FOUND, "no method " + path[0]));
        }
        send(exchange, 200, "application/json; charset=utf-8", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The issues that match every posted filter entry; canDownload is true for free issues only.
     */
    private JsonObject storefront(String filterJSON) {
        JsonArray filter = filterJSON != null ? JsonParser.parseString(filterJSON).getAsJsonArray() : new JsonArray();
        JsonArray issues = new JsonArray();
        for (JsonElement element : catalogue.getAsJsonArray("issues")) {
            JsonObject issue = element.getAsJsonObject();
            boolean matches = true;
            for (JsonElement entry : filter) {
                JsonElement value = issue.getAsJsonObject("filter").get(entry.getAsJsonObject().get("ident").getAsString());
                matches &= value != null && value.getAsString().equals(entry.getAsJsonObject().get("value").getAsString());
            }
            if (matches) {
                JsonObject row = issue.deepCopy();
                row.remove("content");
                row.remove("filter");
                row.addProperty("canDownload", isFree(issue));
                issues.add(row);
            }
        }
        JsonObject result = new JsonObject();
        result.add("storefrontHeader", catalogue.get("storefrontHeader"));
        result.add("multiIssue", catalogue.get("multiIssue"));
        result.add("issues", issues);
        return result;
    }

    /**
     * The issue's first pages, with the articles they hold, and the page size fitted to the
     * screen given in the query.
     */
    private JsonObject content(JsonObject issue, int pageCount, Map<String, String> screen) {
        JsonObject content = issue.getAsJsonObject("content").deepCopy();
        JsonArray pages = new JsonArray();
        for (JsonElement page : content.getAsJsonArray("pages")) {
            if (pages.size() < pageCount) {
                pages.add(page);
            }
        }
        JsonArray articles = new JsonArray();
        for (JsonElement article : content.getAsJsonArray("articles")) {
            for (JsonElement page : pages) {
                if (page.getAsJsonObject().get("articleID").equals(article.getAsJsonObject().get("articleID"))) {
                    articles.add(article);
                    break;
                }
            }
        }
        content.add("pages", pages);
        content.add("articles", articles);

        double width = content.remove("pageWidth").getAsDouble();
        double height = content.remove("pageHeight").getAsDouble();
        double scale = 1;
        if (screen.containsKey("screenWidth") && screen.containsKey("screenHeight")) {
            scale = Math.min(Double.parseDouble(screen.get("screenWidth")) / width, Double.parseDouble(screen.get("screenHeight")) / height);
        }
        content.addProperty("screenWidth", Math.round(width * scale));
        content.addProperty("screenHeight", Math.round(height * scale));
        return content;
    }

    /**
     * The shop's cart page. Billing answers unpaid, so the page never leads to a finished payment.
     */
    private void cart(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        JsonObject issue = findIssue(query.get("id"));
        if (issue == null) {
            send(exchange, 404, "text/html; charset=utf-8", "<html><body>No such issue.</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String html = "<html lang=\"" + query.get("lang") + "\"><body><h1>Cart</h1><p>"
                + issue.get("magazineTitle").getAsString() + " " + issue.get("magazineIssueNumber").getAsString() + ": "
                + issue.get("price").getAsString() + " " + issue.get("currency").getAsString()
                + "</p><p>Payment is not available: this issue stays unpaid.</p></body></html>";
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        Path file = ROOT.resolve("img").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
        if (Files.isRegularFile(file)) {
            send(exchange, 200, "image/png", Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private JsonObject findIssue(String id) {
        for (JsonElement element : catalogue.getAsJsonArray("issues")) {
            if (element.getAsJsonObject().get("magazineIssueUDID").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean isFree(JsonObject issue) {
        return Double.parseDouble(issue.get("price").getAsString()) == 0;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        return error;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
