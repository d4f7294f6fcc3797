package app.dive;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for Diviac's logbook sync (POST https://logbook.diviac.com/api/v1/sync/): an HTTP server on 127.0.0.1
 * that takes the multipart form DiviacUploader sends (part "token", part "dives" = a zip holding a DiveMate .ddb),
 * keeps the zip and its unpacked .ddb in a folder, counts the Logbook rows of that .ddb and answers with Diviac's
 * JSON: {"status":"OK","found":n,"saved":n}, or {"status":"Err","error":"T2"} for a token it does not know.
 * DiviacUploader.syncUrl points at url().
 */
public class DiviacStandIn {
    public final File folder;
    public final String token;
    public String zipName, receivedToken;
    public File zip, ddb;
    final HttpServer server;

    public DiviacStandIn(File folder, String token) throws IOException {
        this.folder = folder;
        this.token = token;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/sync/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/sync/";
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = ex.getRequestBody().readAllBytes();
        if (!ex.getRequestMethod().equals("POST") || !type.contains("boundary=")) {
            send(ex, 400, "{\"status\":\"Err\",\"error\":\"X0\",\"message\":\"multipart form expected\"}");
            return;
        }
        // split the form at its boundary; ISO-8859-1 keeps the zip's bytes one char each
        String form = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (String part : form.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head), value = part.substring(head + 4, part.lastIndexOf("\r\n"));
            if (headers.contains("name=\"token\"")) receivedToken = value;
            else if (headers.contains("name=\"dives\"")) {
                zipName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                zip = new File(folder, zipName);
                Files.write(zip.toPath(), value.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        if (!token.equals(receivedToken)) {
            send(ex, 200, "{\"status\":\"Err\",\"error\":\"T2\",\"message\":\"invalid token\"}");
            return;
        }
        int found = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(Files.readAllBytes(zip.toPath())))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (!e.getName().endsWith(".ddb")) continue;
                ddb = new File(folder, new File(e.getName()).getName());
                Files.write(ddb.toPath(), in.readAllBytes());
                SQLiteDatabase db = SQLiteDatabase.openDatabase(ddb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                android.database.Cursor c = db.rawQuery("SELECT COUNT(*) FROM Logbook", null);
                c.moveToFirst();
                found += c.getInt(0);
                c.close();
                db.close();
            }
        } catch (Exception e) {
            send(ex, 200, "{\"status\":\"Err\",\"error\":\"X0\",\"message\":[\"" + e.getMessage() + "\"]}");
            return;
        }
        send(ex, 200, "{\"status\":\"OK\",\"found\":" + found + ",\"saved\":" + found + ",\"message\":[]}");
    }

    static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
