package app.dive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for Google Drive (www.googleapis.com, Drive v3 REST): an HTTP server on 127.0.0.1 that keeps the files it
 * is sent (in memory, by id, with name, parents, mime type and modified time) and serves them back, speaking what the
 * Drive v3 client calls for GoogleDriveSync: files.list with q ("'<id>' in parents", name='…', mimeType=/!=…,
 * trashed=false), files.create of folders, resumable uploads for files.create / files.update (POST/PATCH
 * /upload/drive/v3/files[/id]?uploadType=resumable, then PUT of the bytes) and files.get?alt=media with Range.
 * Requests must carry "Authorization: Bearer <token>" (401 otherwise). GoogleDriveSync.rootUrl points at rootUrl().
 */
public class DriveStandIn {
    public static final String FOLDER = "application/vnd.google-apps.folder";

    public static class DriveFile {
        public String id, name, mimeType, parent;
        public long modified;
        public byte[] content = new byte[0];
    }

    public final Map<String, DriveFile> files = new LinkedHashMap<>();
    public String token;
    final Map<String, DriveFile> uploads = new HashMap<>();
    final Map<String, ByteArrayOutputStream> received = new HashMap<>();
    final HttpServer server;
    int nextId = 1;

    public DriveStandIn(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The file at a path of names from the root ("DiveMate/DiveMate.ddb"), or null. */
    public DriveFile find(String path) {
        String parent = "root";
        DriveFile found = null;
        for (String name : path.split("/")) {
            found = null;
            for (DriveFile f : files.values()) if (f.parent.equals(parent) && f.name.equals(name)) found = f;
            if (found == null) return null;
            parent = found.id;
        }
        return found;
    }

    /** Puts a file at a path of names, making the folders on the way. */
    public DriveFile put(String path, byte[] content) {
        String[] names = path.split("/");
        String parent = "root";
        for (int i = 0; i < names.length; i++) {
            DriveFile f = find(String.join("/", Arrays.copyOf(names, i + 1)));
            if (f == null) {
                f = new DriveFile();
                f.id = "f" + nextId++;
                f.name = names[i];
                f.parent = parent;
                f.mimeType = i < names.length - 1 ? FOLDER : "application/octet-stream";
                files.put(f.id, f);
            }
            f.modified = System.currentTimeMillis();
            if (i == names.length - 1) f.content = content;
            parent = f.id;
        }
        return find(path);
    }

    static JsonObject json(DriveFile f) {
        JsonObject o = new JsonObject();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        o.addProperty("kind", "drive#file");
        o.addProperty("id", f.id);
        o.addProperty("name", f.name);
        o.addProperty("mimeType", f.mimeType);
        JsonArray parents = new JsonArray();
        parents.add(f.parent);
        o.add("parents", parents);
        o.addProperty("modifiedTime", fmt.format(new Date(f.modified)));
        return o;
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            q.put(URLDecoder.decode(p.substring(0, eq), "UTF-8"), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    /** The files matching a Drive query made of "and"-joined terms. */
    List<DriveFile> search(String q) {
        List<DriveFile> result = new ArrayList<>();
        for (DriveFile f : files.values()) {
            boolean match = true;
            for (String term : q.split(" and ")) {
                Matcher m;
                term = term.trim();
                if ((m = Pattern.compile("'(.*)' in parents").matcher(term)).matches()) match &= f.parent.equals(m.group(1));
                else if ((m = Pattern.compile("name\\s*=\\s*'(.*)'").matcher(term)).matches()) match &= f.name.equals(m.group(1));
                else if ((m = Pattern.compile("mimeType\\s*(!?=)\\s*'(.*)'").matcher(term)).matches()) match &= f.mimeType.equals(m.group(2)) == m.group(1).equals("=");
                else if (!term.equals("trashed=false")) throw new IllegalArgumentException("Invalid Value: " + term);
            }
            if (match) result.add(f);
        }
        return result;
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\",\"errors\":[{\"reason\":\"authError\"}]}}");
                return;
            }
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestHeaders().containsKey("X-HTTP-Method-Override")
                    ? ex.getRequestHeaders().getFirst("X-HTTP-Method-Override") : ex.getRequestMethod();
            byte[] body = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new java.util.zip.GZIPInputStream(ex.getRequestBody()).readAllBytes() : ex.getRequestBody().readAllBytes();
            String id = path.replaceFirst("^/(upload/|download/)?drive/v3/files/?", "");
            if (path.startsWith("/upload/drive/v3/files") && q.containsKey("upload_id")) {
                // the bytes of a resumable upload, in one or more chunks
                String uploadId = q.get("upload_id");
                DriveFile f = uploads.get(uploadId);
                ByteArrayOutputStream data = received.get(uploadId);
                data.write(body);
                Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
                if (m.find() && data.size() < Long.parseLong(m.group(3))) {
                    ex.getResponseHeaders().add("Range", "bytes=0-" + (data.size() - 1));
                    send(ex, 308, "");
                    return;
                }
                f.content = data.toByteArray();
                f.modified = System.currentTimeMillis();
                files.put(f.id, f);
                uploads.remove(uploadId);
                send(ex, 200, json(f).toString());
            } else if (path.startsWith("/upload/drive/v3/files") && "resumable".equals(q.get("uploadType"))) {
                // start of a resumable upload: POST creates a file, PATCH updates one
                JsonObject meta = body.length > 0 ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
                DriveFile f;
                if (method.equals("PATCH")) {
                    f = files.get(id);
                    if (f == null) {
                        send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"File not found: " + id + "\"}}");
                        return;
                    }
                } else {
                    f = new DriveFile();
                    f.id = "f" + nextId++;
                    f.parent = meta.has("parents") ? meta.getAsJsonArray("parents").get(0).getAsString() : "root";
                    f.mimeType = meta.has("mimeType") ? meta.get("mimeType").getAsString()
                            : String.valueOf(ex.getRequestHeaders().getFirst("X-Upload-Content-Type"));
                }
                if (meta.has("name")) f.name = meta.get("name").getAsString();
                String uploadId = "u" + nextId++;
                uploads.put(uploadId, f);
                received.put(uploadId, new ByteArrayOutputStream());
                ex.getResponseHeaders().add("Location", rootUrl() + "upload/drive/v3/files" + (id.isEmpty() ? "" : "/" + id)
                        + "?uploadType=resumable&upload_id=" + uploadId);
                send(ex, 200, "");
            } else if (path.matches("/drive/v3/files/?") && method.equals("GET")) {
                JsonArray list = new JsonArray();
                for (DriveFile f : search(q.getOrDefault("q", "trashed=false"))) list.add(json(f));
                JsonObject o = new JsonObject();
                o.add("files", list);
                send(ex, 200, o.toString());
            } else if (path.matches("/drive/v3/files/?") && method.equals("POST")) {
                JsonObject meta = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                DriveFile f = new DriveFile();
                f.id = "f" + nextId++;
                f.name = meta.get("name").getAsString();
                f.parent = meta.has("parents") ? meta.getAsJsonArray("parents").get(0).getAsString() : "root";
                f.mimeType = meta.has("mimeType") ? meta.get("mimeType").getAsString() : "application/octet-stream";
                f.modified = System.currentTimeMillis();
                files.put(f.id, f);
                send(ex, 200, json(f).toString());
            } else if (method.equals("GET") && files.containsKey(id)) {
                DriveFile f = files.get(id);
                if (!"media".equals(q.get("alt"))) {
                    send(ex, 200, json(f).toString());
                    return;
                }
                int from = 0, to = f.content.length - 1;
                Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
                if (m.find()) { // a chunk of the download
                    from = Integer.parseInt(m.group(1));
                    if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
                    ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + f.content.length);
                }
                byte[] part = Arrays.copyOfRange(f.content, from, to + 1);
                ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(ex.getRequestHeaders().containsKey("Range") ? 206 : 200, part.length == 0 ? -1 : part.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(part);
                }
            } else {
                send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"File not found: " + id + "\"}}");
            }
        } catch (Exception e) {
            send(ex, 400, "{\"error\":{\"code\":400,\"message\":\"" + e.getMessage() + "\"}}");
        }
    }

    static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
