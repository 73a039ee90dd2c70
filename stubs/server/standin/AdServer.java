/*
 * Stand-in for the ad server (an ad service that is not rebuilt): it answers app.json?z=<zone>,
 * by GET or by form POST, with stubs/server/ads/<zone>.json, and "result":"0" for any other zone;
 * it serves the ads' images and third-party lists, and counts the hits on its tracking address.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer extends StandInServer {
    /** The queries of the requests on /adserver/track, in order. */
    public final List<String> trackHits = new CopyOnWriteArrayList<>();

    public AdServer() throws IOException {
        super("/adserver/");
    }

    /** The base that the setting velvozo.ad.server takes. */
    public String base() {
        return address() + "/adserver";
    }

    @Override
    void handle(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (path.startsWith("files/")) {
            sendFile(exchange, path.substring(6));
        } else if (path.equals("track")) {
            trackHits.add(exchange.getRequestURI().getRawQuery());
            send(exchange, 200, "image/gif", new byte[0]);
        } else if (path.equals("app.json") || path.endsWith(".json")) {
            String name = path.equals("app.json") ? "zone-" + query.get("z") : path.replace(".json", "");
            Path file = DIR.resolve("ads").resolve(name.replaceAll("[^A-Za-z0-9-]", "") + ".json");
            String json = Files.isRegularFile(file)
                    ? Files.readString(file).replace("${base}", base())
                    : "{\"result\":\"0\",\"error_msg\":\"no ad for this zone\"}";
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }
}
