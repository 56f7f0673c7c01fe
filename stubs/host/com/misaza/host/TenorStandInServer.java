// Stand-in for the Tenor v1 web API (g.tenor.com/v1, not reachable here), JDK only: answers `trending` and
// `search` (q, limit, pos; `next`) in Tenor v1 JSON from the GIF files in a folder (default stubs/tenor/gifs),
// matching the query against each file's name words, and serves the files themselves under /v1/media/.
// Tests: TenorStandInServer.start(0, dir).baseUrl(). Command line (no build needed):
//   java stubs/host/com/misaza/host/TenorStandInServer.java [port, default 8765] [gif folder]
// The app reaches it through the system property tenor.base.url=http://127.0.0.1:<port>/v1/ (TenorClient).
package com.misaza.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TenorStandInServer {
    private final HttpServer server;
    private final File[] gifs;

    private TenorStandInServer(int port, File dir) throws IOException {
        gifs = dir.listFiles((d, name) -> name.endsWith(".gif"));
        if (gifs == null || gifs.length == 0) throw new IOException("no GIF files in " + dir.getAbsolutePath());
        Arrays.sort(gifs);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    public static TenorStandInServer start(int port, File gifDir) throws IOException {
        return new TenorStandInServer(port, gifDir);
    }

    /** The base URL for Retrofit, ending in "/v1/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/v1/".length());
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("media/")) {
            File file = new File(gifs[0].getParentFile(), path.substring("media/".length()));
            if (!Arrays.asList(gifs).contains(file)) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "image/gif", Files.readAllBytes(file.toPath()));
            }
            return;
        }
        if (!path.equals("trending") && !path.equals("search")) {
            send(exchange, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String[] words = path.equals("search") ? params.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+") : new String[0];
        List<File> matches = new ArrayList<>();
        for (File gif : gifs) {
            String name = stem(gif).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) all &= name.contains(word);
            if (all) matches.add(gif);
        }
        // No API key is checked here and limit is not capped, unlike Tenor v1, which requires a
        // key and returns at most 50 results per request.
        int limit = Integer.parseInt(params.getOrDefault("limit", "20"));
        int pos = Integer.parseInt(params.getOrDefault("pos", "0"));
        int end = Math.min(matches.size(), pos + limit);
        StringBuilder json = new StringBuilder("{\"results\":[");
        for (int i = pos; i < end; i++) {
            if (i > pos) json.append(',');
            json.append(result(matches.get(i)));
        }
        json.append("],\"next\":\"").append(end < matches.size() ? end : 0).append("\"}");
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String result(File gif) throws IOException {
        String id = stem(gif);
        String url = baseUrl() + "media/" + gif.getName();
        int w, h;
        try (RandomAccessFile in = new RandomAccessFile(gif, "r")) { // logical screen size, little-endian, bytes 6-9
            in.seek(6);
            w = in.read() | in.read() << 8;
            h = in.read() | in.read() << 8;
        }
        // Both formats point to the same full file here, so nanogif is not the small rendition
        // Tenor gives, and Tenor's other formats such as tinygif and mp4 are absent.
        String media = "{\"url\":\"" + url + "\",\"dims\":[" + w + "," + h + "],\"size\":" + gif.length() + "}";
        return "{\"id\":\"" + id + "\",\"title\":\"" + id.replace('-', ' ') + "\",\"url\":\"" + url + "\",\"tags\":[\""
                + String.join("\",\"", id.split("-")) + "\"],\"created\":" + gif.lastModified() / 1000
                + ",\"media\":[{\"nanogif\":" + media + ",\"gif\":" + media + "}]}";
    }

    private static String stem(File gif) {
        return gif.getName().substring(0, gif.getName().length() - ".gif".length());
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery == null) return map;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : "stubs/tenor/gifs");
        System.out.println("Tenor stand-in serving " + dir + " at " + start(port, dir).baseUrl());
    }
}
