package app.map;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the online tile servers of the map layers (OpenStreetMap and the others in
 * MapManager.loadDefaultMaps): an HTTP server on 127.0.0.1 that answers base/z/x/y.png with a
 * 256 px PNG tile of that tile's own colour (color(z, x, y)), so a tile drawn in the wrong place
 * or from the wrong level shows, and 404 for anything else. Tests point TileMapLayer.serverBase at base().
 */
public class TileServer {
    static final Pattern TILE = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");
    public final HttpServer server;
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public TileServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            Matcher m = TILE.matcher(path);
            byte[] body = m.matches() ? png(color(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)))) : null;
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The colour (RGB) of tile z/x/y: its level, column and row each give one channel. */
    public static int color(int z, int x, int y) {
        return (0x20 + 11 * z & 0xFF) << 16 | (37 * x & 0xFF) << 8 | (59 * y & 0xFF);
    }

    /** A tile of one colour. */
    public static byte[] png(int color) throws IOException {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 256; y++)
            for (int x = 0; x < 256; x++) img.setRGB(x, y, color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
