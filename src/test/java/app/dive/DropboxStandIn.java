package app.dive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import com.dropbox.core.http.StandardHttpRequestor;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for Dropbox (api.dropboxapi.com / content.dropboxapi.com, HTTP API v2): an HTTP server on 127.0.0.1 that
 * keeps the files it is sent in a folder and serves them back, speaking the part of the protocol DropboxSync uses
 * through the Dropbox SDK: files/get_metadata, move_v2, list_folder, upload_session/start, append_v2, finish,
 * download (Bearer token checked, 401 invalid_access_token otherwise; 409 errors as Dropbox sends them), plus shared
 * links GET /s/<path> (302 to /dl/<path>) for DropboxSync.setPath. The SDK always builds https://<host>/ URLs, so
 * requestor() gives it the SDK's own StandardHttpRequestor with those two hosts rewritten to this server
 * (DropboxSync.httpRequestor).
 */
public class DropboxStandIn {
    public final File root;
    public String token;
    final HttpServer server;
    final Map<String, ByteArrayOutputStream> sessions = new HashMap<>();
    int nextSession = 1;

    public DropboxStandIn(File root, String token) throws IOException {
        this.root = root;
        this.token = token;
        root.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The SDK's transport, sent to this server instead of Dropbox's hosts. */
    public StandardHttpRequestor requestor() {
        return new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
            @Override
            protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                return super.prepRequest(url.replaceFirst("^https://(api|content)\\.dropboxapi\\.com", baseUrl()), headers, streaming);
            }
        };
    }

    /** The stored file of a Dropbox path ("/DiveMate/DiveMate.ddb"). */
    public File file(String path) {
        return new File(root, path.replaceAll("/+$", ""));
    }

    static String date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    static long parseDate(String s) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.parse(s).getTime();
    }

    JsonObject metadata(String path, File f) {
        JsonObject m = new JsonObject();
        m.addProperty(".tag", f.isDirectory() ? "folder" : "file");
        m.addProperty("name", f.getName());
        m.addProperty("id", "id:" + Integer.toHexString(path.toLowerCase().hashCode()));
        m.addProperty("path_lower", path.toLowerCase());
        m.addProperty("path_display", path);
        if (f.isFile()) {
            m.addProperty("client_modified", date(f.lastModified()));
            m.addProperty("server_modified", date(f.lastModified()));
            m.addProperty("rev", String.format("%016x", f.lastModified()));
            m.addProperty("size", f.length());
        }
        return m;
    }

    static String error(String tag, String inner) {
        return "{\"error_summary\":\"" + tag + "/" + inner + "/\",\"error\":{\".tag\":\"" + tag + "\",\"" + tag
                + "\":{\".tag\":\"" + inner + "\"}}}";
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String uri = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (uri.startsWith("/s/")) { // shared link: www -> dl
                ex.getResponseHeaders().add("Location", baseUrl() + "/dl/" + uri.substring(3));
                send(ex, 302, "", null);
                return;
            }
            if (uri.startsWith("/dl/")) {
                File f = file("/" + uri.substring(4));
                if (f.isFile()) send(ex, 200, null, Files.readAllBytes(f.toPath()));
                else send(ex, 404, "not found", null);
                return;
            }
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}", null);
                return;
            }
            String argHeader = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
            JsonObject arg = JsonParser.parseString(argHeader != null ? argHeader : new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            switch (uri) {
                case "/2/files/get_metadata": {
                    String path = arg.get("path").getAsString();
                    File f = file(path);
                    if (f.exists()) send(ex, 200, metadata(path, f).toString(), null);
                    else send(ex, 409, error("path", "not_found"), null);
                    break;
                }
                case "/2/files/move_v2": {
                    String from = arg.get("from_path").getAsString(), to = arg.get("to_path").getAsString();
                    if (!file(from).exists()) send(ex, 409, error("from_lookup", "not_found"), null);
                    else if (file(to).exists()) send(ex, 409, error("to", "conflict"), null);
                    else {
                        file(to).getParentFile().mkdirs();
                        file(from).renameTo(file(to));
                        send(ex, 200, "{\"metadata\":" + metadata(to, file(to)) + "}", null);
                    }
                    break;
                }
                case "/2/files/list_folder": {
                    String path = arg.get("path").getAsString().replaceAll("/+$", "");
                    File[] files = file(path).listFiles();
                    if (files == null) {
                        send(ex, 409, error("path", "not_found"), null);
                        break;
                    }
                    JsonArray entries = new JsonArray();
                    for (File f : files) entries.add(metadata(path + "/" + f.getName(), f));
                    send(ex, 200, "{\"entries\":" + entries + ",\"cursor\":\"c\",\"has_more\":false}", null);
                    break;
                }
                case "/2/files/upload_session/start": {
                    String id = "session" + nextSession++;
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    data.write(body);
                    sessions.put(id, data);
                    send(ex, 200, "{\"session_id\":\"" + id + "\"}", null);
                    break;
                }
                case "/2/files/upload_session/append_v2":
                case "/2/files/upload_session/finish": {
                    JsonObject cursor = arg.getAsJsonObject("cursor");
                    ByteArrayOutputStream data = sessions.get(cursor.get("session_id").getAsString());
                    if (data == null) {
                        send(ex, 409, error("lookup_failed", "not_found"), null);
                        break;
                    }
                    if (cursor.get("offset").getAsLong() != data.size()) {
                        send(ex, 409, "{\"error_summary\":\"lookup_failed/incorrect_offset/\",\"error\":{\".tag\":\"lookup_failed\","
                                + "\"lookup_failed\":{\".tag\":\"incorrect_offset\",\"correct_offset\":" + data.size() + "}}}", null);
                        break;
                    }
                    data.write(body);
                    if (uri.endsWith("append_v2")) {
                        send(ex, 200, "null", null);
                        break;
                    }
                    JsonObject commit = arg.getAsJsonObject("commit");
                    String path = commit.get("path").getAsString();
                    File f = file(path);
                    String mode = commit.get("mode").isJsonObject() ? commit.getAsJsonObject("mode").get(".tag").getAsString() : commit.get("mode").getAsString();
                    if (f.exists() && mode.equals("add") && !java.util.Arrays.equals(Files.readAllBytes(f.toPath()), data.toByteArray())) {
                        send(ex, 409, "{\"error_summary\":\"path/conflict/file/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"file\"}}}}", null);
                        break;
                    }
                    f.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(f)) {
                        data.writeTo(out);
                    }
                    f.setLastModified(commit.has("client_modified") ? parseDate(commit.get("client_modified").getAsString()) : System.currentTimeMillis());
                    sessions.remove(cursor.get("session_id").getAsString());
                    send(ex, 200, metadata(path, f).toString(), null);
                    break;
                }
                case "/2/files/download": {
                    String path = arg.get("path").getAsString();
                    File f = file(path);
                    if (!f.isFile()) {
                        send(ex, 409, error("path", "not_found"), null);
                        break;
                    }
                    ex.getResponseHeaders().add("Dropbox-API-Result", metadata(path, f).toString());
                    send(ex, 200, null, Files.readAllBytes(f.toPath()));
                    break;
                }
                default:
                    send(ex, 400, "Unknown API function: " + uri, null);
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e), null);
        }
    }

    static void send(HttpExchange ex, int status, String json, byte[] data) throws IOException {
        byte[] out = data != null ? data : json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", data != null ? "application/octet-stream" : "application/json");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
