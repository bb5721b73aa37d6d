/*
 * Stand-in for the app's servers: the update server (updates.example) and the statistics server
 * (stats.example), on the JDK's HttpServer. The app keeps its URLs; start its JVM with the proxy
 * settings -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> to send its requests here.
 *
 *   java stubs/AppServer.java [port, 0 for any free one] [release file, stubs/release.properties]
 *
 * GET /api/getappversion?ver=V answers the release in the release file, with updateflag 1 when V
 * is older than its version (number by number; an empty V is the oldest) and
 * its notes URL-encoded in UTF-8.
 * GET /api/stat?... records the report, printed as one "stat <query>" line, and answers 200.
 * The first line printed is "listening <port>".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

public class AppServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Properties release = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(args.length > 1 ? args[1] : "stubs/release.properties"))) {
            release.load(reader);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/getappversion", exchange -> {
            String newVer = release.getProperty("ver");
            String ver = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : (query == null ? "" : query).split("&")) {
                if (pair.startsWith("ver=")) {
                    ver = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
                }
            }
            StringBuilder desc = new StringBuilder();
            for (int i = 1; release.getProperty("desc." + i) != null; i++) {
                desc.append(i > 1 ? "," : "").append('"')
                        .append(URLEncoder.encode(release.getProperty("desc." + i), StandardCharsets.UTF_8)).append('"');
            }
            answer(exchange, "{\"updateflag\":" + (Arrays.compare(version(ver), version(newVer)) < 0 ? 1 : 0)
                    + ",\"data\":{\"ver\":\"" + newVer + "\",\"url\":\"" + release.getProperty("url")
                    + "\",\"desc\":[" + desc + "]}}");
        });
        server.createContext("/api/stat", exchange -> {
            System.out.println("stat " + exchange.getRequestURI().getRawQuery());
            answer(exchange, "{\"errno\":0}");
        });
        server.start();
        System.out.println("listening " + server.getAddress().getPort());
    }

    static int[] version(String ver) {
        return ver.isEmpty() ? new int[0] : Arrays.stream(ver.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
