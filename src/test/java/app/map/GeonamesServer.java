package app.map;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for api.geonames.org on 127.0.0.1: /search?q=... answers the geonames XML of the places
 * of a small list whose name holds the query, and /srtm3?lat=..&lng=.. the elevation of the nearest
 * place of the list (-32768 when none lies within a degree, as geonames does over the sea). Tests
 * point GeoService2.geonamesHost at host().
 */
public class GeonamesServer {
    /** name, country, lat, lng, elevation in m */
    public static final Object[][] PLACES = {
        {"Blue Hole", "Belize", 17.316, -87.535, 0},
        {"Blue Lagoon", "Iceland", 63.880, -22.449, 21},
        {"Walchensee", "Germany", 47.592, 11.333, 802},
        {"Lake Garda", "Italy", 45.650, 10.700, 65},
    };
    public final HttpServer server;
    /** A query answered only after a second (lower case). */
    public volatile String slowQuery;

    public GeonamesServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/search", exchange -> {
            String q = param(exchange.getRequestURI().getRawQuery(), "q").toLowerCase(Locale.ROOT);
            if (q.equals(slowQuery)) java.util.concurrent.locks.LockSupport.parkNanos(1_000_000_000L);
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><geonames>");
            for (Object[] p : PLACES) {
                if (((String) p[0]).toLowerCase(Locale.ROOT).contains(q))
                    xml.append("<geoname><name>").append(p[0]).append("</name><lat>").append(p[2]).append("</lat><lng>")
                        .append(p[3]).append("</lng><countryName>").append(p[1]).append("</countryName></geoname>");
            }
            send(exchange, xml.append("</geonames>").toString());
        });
        server.createContext("/srtm3", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            double lat = Double.parseDouble(param(query, "lat"));
            double lng = Double.parseDouble(param(query, "lng"));
            int elevation = -32768;
            for (Object[] p : PLACES) {
                if (Math.abs((Double) p[2] - lat) < 1 && Math.abs((Double) p[3] - lng) < 1) elevation = (Integer) p[4];
            }
            send(exchange, elevation + "\r\n");
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool()); // a slow answer holds up no other
        server.start();
    }

    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    static void send(com.sun.net.httpserver.HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
