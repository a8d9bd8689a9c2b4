// Stand-in for the YouTube Data API v3 server, which can't be reached here. It serves search,
// playlistItems and channels under /youtube/v3/ on 127.0.0.1 from a catalogue of videos: the rows
// of videos.tsv beside it, or rows that a test hands it. Start it by hand, from the project's root,
// with `java stubs/youtube/YouTubeStandIn.java PORT KEY`, and run the app with
// -Dyoutube.rootUrl=http://127.0.0.1:PORT/
package youtube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class YouTubeStandIn {
    // The columns of a catalogue row.
    static final int VIDEO_ID = 0, CHANNEL_ID = 1, USERNAME = 2, UPLOADS = 3, PUBLISHED_AT = 4, TITLE = 5, DESCRIPTION = 6;

    private final HttpServer server;
    private final String key;
    private final List<String[]> videos;

    public YouTubeStandIn(int port, String key, List<String[]> videos) throws IOException {
        this.key = key;
        this.videos = new ArrayList<>(videos);
        // Search and playlistItems results both come out in this order; the real search call ranks
        // by relevance unless an order parameter is given, and this stub reads none.
        this.videos.sort((a, b) -> b[PUBLISHED_AT].compareTo(a[PUBLISHED_AT])); // newest first
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/youtube/v3/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new YouTubeStandIn(Integer.parseInt(args[0]), args[1], catalogue(Path.of("stubs/youtube/videos.tsv")));
    }

    // Reads the rows of a tab-separated catalogue.
    public static List<String[]> catalogue(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
            if (!line.isEmpty())
                rows.add(line.split("\t", -1));
        return rows;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String call = exchange.getRequestURI().getPath().substring("/youtube/v3/".length());
        String body;
        int status = 200;
        // Only key and each call's own filters are read; part, which the real API requires and
        // rejects a request without, is ignored here.
        if (!key.equals(query.get("key"))) {
            status = 400;
            body = error(status, "API key not valid. Please pass a valid API key.", "keyInvalid");
        } else if (call.equals("channels")) {
            String items = "";
            for (String[] video : videos) {
                if (video[CHANNEL_ID].equals(query.get("id")) || video[USERNAME].equals(query.get("forUsername"))) {
                    items = "{\"contentDetails\":{\"relatedPlaylists\":{\"uploads\":" + string(video[UPLOADS]) + "}}}";
                    break;
                }
            }
            body = "{\"items\":[" + items + "]}";
        } else if (call.equals("search") || call.equals("playlistItems")) {
            boolean search = call.equals("search");
            List<String[]> found = new ArrayList<>();
            for (String[] video : videos)
                if (search ? matches(video, query.get("q")) : video[UPLOADS].equals(query.get("playlistId")))
                    found.add(video);
            if (!search && found.isEmpty()) {
                status = 404;
                body = error(status, "The playlist identified with the request's playlistId parameter cannot be found.", "playlistNotFound");
            } else {
                body = page(found, search, query);
            }
        } else {
            status = 404;
            body = error(status, "Not Found", "notFound");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Whether the video's title or description holds every word of the query.
    private static boolean matches(String[] video, String q) {
        // A plain substring test on lowercased text, so "art" matches "start"; the real search
        // ranks results rather than filtering by substring.
        String text = (video[TITLE] + " " + video[DESCRIPTION]).toLowerCase(Locale.ROOT);
        for (String word : (q == null ? "" : q).toLowerCase(Locale.ROOT).split("\\s+"))
            if (!text.contains(word))
                return false;
        return true;
    }

    // One page of the videos, from the offset that pageToken holds, maxResults (5 by default) long.
    private String page(List<String[]> found, boolean search, Map<String, String> query) {
        // No upper bound here, while the real API accepts only 0 to 50.
        int maxResults = Integer.parseInt(query.getOrDefault("maxResults", "5"));
        // Page tokens are plain row offsets, e.g. "5" for the second page of five; the real API's
        // tokens are opaque strings.
        int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        int to = Math.min(found.size(), from + maxResults);
        StringBuilder items = new StringBuilder();
        for (String[] video : found.subList(Math.min(from, to), to)) {
            String videoId = "{\"kind\":\"youtube#video\",\"videoId\":" + string(video[VIDEO_ID]) + "}";
            String snippet = "\"snippet\":{\"publishedAt\":" + string(video[PUBLISHED_AT])
                    + ",\"title\":" + string(video[TITLE]) + ",\"description\":" + string(video[DESCRIPTION])
                    + ",\"thumbnails\":{\"high\":{\"url\":" + string("http://127.0.0.1:" + port() + "/vi/" + video[VIDEO_ID] + "/hqdefault.jpg") + "}}"
                    + (search ? "}" : ",\"resourceId\":" + videoId + "}");
            items.append(items.length() > 0 ? "," : "").append(search ? "{\"id\":" + videoId + "," + snippet + "}" : "{" + snippet + "}");
        }
        return "{" + (to < found.size() ? "\"nextPageToken\":\"" + to + "\"," : "")
                + "\"pageInfo\":{\"totalResults\":" + found.size() + ",\"resultsPerPage\":" + maxResults + "},"
                + "\"items\":[" + items + "]}";
    }

    private static String error(int code, String message, String reason) {
        return "{\"error\":{\"code\":" + code + ",\"message\":" + string(message) + ",\"errors\":[{\"domain\":\"youtube\",\"reason\":"
                + string(reason) + ",\"message\":" + string(message) + "}]}}";
    }

    private static String string(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray())
            json.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return json.append('"').toString();
    }
}
