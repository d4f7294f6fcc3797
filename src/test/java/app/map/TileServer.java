package app.map;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the online tile servers of the map layers (OpenStreetMap and the others in
 * MapManager.loadDefaultMaps): an HTTP server on 127.0.0.1 that answers base/z/x/y.png with a
 * 256 px PNG tile it paints (the colour, with the northern half of each tile a shade lighter so the
 * map's orientation shows) and 404 for anything else. Tests point TileMapLayer.serverBase at base().
 */
public class TileServer {
    public final HttpServer server;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final int color;

    public TileServer(int color) throws IOException {
        this.color = color;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = path.matches("/\\d+/\\d+/\\d+\\.png") ? png(color) : null;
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

    /** A tile of the colour: the upper (northern) half lighter. */
    public static byte[] png(int color) throws IOException {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 256; y++)
            for (int x = 0; x < 256; x++) img.setRGB(x, y, y < 128 ? lighter(color) : color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    public static int lighter(int color) {
        return color | 0x404040;
    }
}
