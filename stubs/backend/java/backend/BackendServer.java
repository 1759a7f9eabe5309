/*
 * Stand-in for the publisher's backend server (not available here). It serves, from its data
 * folder, the routes that the app calls (the README names this stand-in):
 *
 *   POST /api/provisioning/login/{applicationId}/{version}   form login, password, deviceId
 *   POST /api/provisioning/authSSO/{applicationId}/{version} form token, deviceId
 *   GET  /api/provisioning/publication/v3                    catalogue (session)
 *   GET  /api/provisioning/requestPublication/{id}           (session)
 *   GET  /api/provisioning/cover/{id}                        cover image (file id or publication id)
 *   POST /api/reporterror/report                             multipart title, description, artifact
 *   GET  /br/com/ixvebex/publicationframework/provisioning/provisioningfiledownload.jsp?fileId=
 *                                                            (session) unit zipped or plain file, Range
 *   GET  /ixvebex-theme/...                                  static files from data/theme
 *   /ixvebex/api/... is the same as /api/... (the app's proxy forwards both).
 *
 * Data folder:
 *   users.json            [{id, login, password, name, email, profiles[], ssoToken?}]
 *   catalog/{pubId}.json  {id, friendlyId, title, subtitle, versionId, type, cover, categories,
 *                          downloadUnit: {id, title, file, downloadUnits: [...]}}
 *   files/{fileId}/       a unit's folder, served as a zip built on the fly (fixed entry order and
 *                         times, so a resumed Range gets the same bytes)
 *   files/{fileId}.{ext}  a plain file (covers)
 *   theme/                files for /ixvebex-theme/
 * Error reports are written to a fresh temporary folder, one subfolder per report.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackendServer {

    private static final Pattern ID = Pattern.compile("[0-9A-F]{32}");
    private static final String COOKIE = "JSESSIONID";
    private static final String DOWNLOAD = "/br/com/ixvebex/publicationframework/provisioning/provisioningfiledownload.jsp";
    private static final LocalDateTime ZIP_TIME = LocalDateTime.of(2020, 1, 1, 0, 0);

    private final File dataDir;
    private final File reportsDir;
    private final HttpServer http;
    private final ExecutorService executor;
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // session id -> login
    private final Map<String, Object[]> zips = new ConcurrentHashMap<>();  // file id -> {signature, bytes}
    private final AtomicInteger reportCount = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();

    private BackendServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir.getAbsoluteFile();
        if (!new File(this.dataDir, "users.json").isFile()) {
            throw new IOException("not a backend data folder: " + this.dataDir);
        }
        this.reportsDir = Files.createTempDirectory("norroto-backend-reports-").toFile();
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    public static BackendServer start(int port, File dataDir) throws IOException {
        BackendServer server = new BackendServer(port, dataDir);
        server.http.start();
        System.out.println("Backend stand-in at http://127.0.0.1:" + server.getPort() + "/ (data " + server.dataDir
                + ", error reports " + server.reportsDir + ")");
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public File getReportsDir() {
        return reportsDir;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7080;
        File data = new File(args.length > 1 ? args[1] : "stubs/backend/data");
        start(port, data);
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ routing

    private void handle(HttpExchange ex) throws IOException {
        int status;
        try {
            status = route(ex);
        } catch (Exception e) {
            e.printStackTrace();
            status = send(ex, 500, "text/plain; charset=utf-8", "Erro interno: " + e);
        } finally {
            ex.close();
        }
        System.out.println("backend: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
    }

    private int route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/ixvebex/api/")) {
            path = path.substring("/ixvebex".length());
        }
        String[] p = path.substring(1).split("/");
        boolean get = method.equals("GET") || method.equals("HEAD");
        boolean post = method.equals("POST");

        if (path.startsWith("/api/provisioning/login/") && p.length == 5) {
            return post ? login(ex) : notAllowed(ex);
        } else if (path.startsWith("/api/provisioning/authSSO/") && p.length == 5) {
            return post ? sso(ex) : notAllowed(ex);
        } else if (path.equals("/api/provisioning/publication/v3")) {
            return get ? catalogue(ex) : notAllowed(ex);
        } else if (path.startsWith("/api/provisioning/requestPublication/") && p.length == 4) {
            return get ? requestPublication(ex, p[3]) : notAllowed(ex);
        } else if (path.startsWith("/api/provisioning/cover/") && p.length == 4) {
            return get ? cover(ex, p[3]) : notAllowed(ex);
        } else if (path.equals("/api/reporterror/report")) {
            return post ? report(ex) : notAllowed(ex);
        } else if (path.equals(DOWNLOAD)) {
            return get ? download(ex) : notAllowed(ex);
        } else if (path.startsWith("/ixvebex-theme/") && get) {
            File theme = new File(dataDir, "theme");
            File f = new File(theme, path.substring("/ixvebex-theme/".length()));
            if (f.isFile() && f.getCanonicalPath().startsWith(theme.getCanonicalPath() + File.separator)) {
                return sendBytes(ex, Files.readAllBytes(f.toPath()), contentType(f.getName()));
            }
        }
        return send(ex, 404, "text/plain; charset=utf-8", "Não encontrado: " + path);
    }

    // ------------------------------------------------------------------ authentication

    private int login(HttpExchange ex) throws IOException {
        Map<String, String> form = parseForm(readBody(ex));
        for (JsonElement e : users()) {
            JsonObject user = e.getAsJsonObject();
            if (user.get("login").getAsString().equals(form.get("login"))
                    && user.get("password").getAsString().equals(form.get("password"))) {
                return startSession(ex, user);
            }
        }
        return send(ex, 401, "text/plain; charset=utf-8", "Unauthorized");
    }

    private int sso(HttpExchange ex) throws IOException {
        String token = parseForm(readBody(ex)).get("token");
        for (JsonElement e : users()) {
            JsonObject user = e.getAsJsonObject();
            if (token != null && user.has("ssoToken") && user.get("ssoToken").getAsString().equals(token)) {
                return startSession(ex, user);
            }
        }
        return send(ex, 401, "text/plain; charset=utf-8", "Unauthorized");
    }

    /** Answers the user's record without its secrets and sets a new session cookie. */
    private int startSession(HttpExchange ex, JsonObject user) throws IOException {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder session = new StringBuilder();
        for (byte x : b) {
            session.append(String.format("%02X", x));
        }
        sessions.put(session.toString(), user.get("login").getAsString());
        JsonObject answer = user.deepCopy();
        answer.remove("password");
        answer.remove("ssoToken");
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; HttpOnly");
        return sendJson(ex, answer);
    }

    /** The logged-in user of the request's session cookie, or null. */
    private JsonObject sessionUser(HttpExchange ex) throws IOException {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String header : cookies) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) {
                    String login = sessions.get(kv[1]);
                    for (JsonElement e : users()) {
                        if (e.getAsJsonObject().get("login").getAsString().equals(login)) {
                            return e.getAsJsonObject();
                        }
                    }
                }
            }
        }
        return null;
    }

    private JsonArray users() throws IOException {
        return readJson(new File(dataDir, "users.json")).getAsJsonArray();
    }

    // ------------------------------------------------------------------ catalogue

    private int catalogue(HttpExchange ex) throws IOException {
        JsonObject user = sessionUser(ex);
        if (user == null) {
            return send(ex, 401, "text/plain; charset=utf-8", "Unauthorized");
        }
        JsonArray profiles = new JsonArray();
        for (JsonElement profile : user.getAsJsonArray("profiles")) {
            JsonObject o = new JsonObject();
            o.addProperty("friendlyId", profile.getAsString());
            o.addProperty("name", profile.getAsString().equals("prof") ? "Professor" : "Aluno");
            profiles.add(o);
        }
        JsonArray items = new JsonArray();
        for (JsonObject entry : catalogEntries()) {
            JsonObject item = new JsonObject();
            for (String key : new String[]{"id", "friendlyId", "title", "subtitle", "versionId", "type", "cover"}) {
                item.add(key, entry.get(key));
            }
            item.add("userProfiles", profiles);
            item.add("categories", entry.has("categories") ? entry.get("categories") : new JsonObject());
            item.add("downloadUnit", unitJson(entry.getAsJsonObject("downloadUnit")));
            items.add(item);
        }
        return sendJson(ex, items);
    }

    /** A data unit {id, title, file, downloadUnits} as the app reads it: {id, title, files [{id, size}], downloadUnits}. */
    private JsonObject unitJson(JsonObject unit) throws IOException {
        JsonObject o = new JsonObject();
        o.add("id", unit.get("id"));
        o.add("title", unit.get("title"));
        JsonArray files = new JsonArray();
        if (unit.has("file")) {
            String fileId = unit.get("file").getAsString();
            Served served = serveable(fileId);
            if (served == null) {
                throw new IOException("unit " + unit.get("id") + ": no data for file " + fileId);
            }
            JsonObject file = new JsonObject();
            file.addProperty("id", fileId);
            file.addProperty("size", served.bytes.length);
            files.add(file);
        }
        o.add("files", files);
        JsonArray children = new JsonArray();
        if (unit.has("downloadUnits")) {
            for (JsonElement child : unit.getAsJsonArray("downloadUnits")) {
                children.add(unitJson(child.getAsJsonObject()));
            }
        }
        o.add("downloadUnits", children);
        return o;
    }

    private List<JsonObject> catalogEntries() throws IOException {
        File[] files = new File(dataDir, "catalog").listFiles((d, n) -> n.endsWith(".json"));
        List<JsonObject> entries = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                entries.add(readJson(f).getAsJsonObject());
            }
        }
        return entries;
    }

    private JsonObject publication(String idOrFriendlyId) throws IOException {
        for (JsonObject entry : catalogEntries()) {
            if (entry.get("id").getAsString().equals(idOrFriendlyId)
                    || entry.get("friendlyId").getAsString().equals(idOrFriendlyId)) {
                return entry;
            }
        }
        return null;
    }

    private int requestPublication(HttpExchange ex, String id) throws IOException {
        JsonObject user = sessionUser(ex);
        if (user == null) {
            return send(ex, 401, "text/plain; charset=utf-8", "Unauthorized");
        }
        JsonObject entry = publication(id);
        if (entry == null) {
            return send(ex, 404, "text/plain; charset=utf-8", "Publicação desconhecida: " + id);
        }
        JsonObject answer = new JsonObject();
        answer.add("id", entry.get("id"));
        answer.add("friendlyId", entry.get("friendlyId"));
        answer.add("versionId", entry.get("versionId"));
        answer.add("login", user.get("login"));
        answer.addProperty("status", "REQUESTED");
        return sendJson(ex, answer);
    }

    // ------------------------------------------------------------------ files

    private static class Served {
        final byte[] bytes;
        final String contentType;

        Served(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    /** files/{id}/ zipped, or the plain files/{id}.{ext}; null when there is neither. */
    private Served serveable(String fileId) throws IOException {
        if (!ID.matcher(fileId).matches()) {
            return null;
        }
        File files = new File(dataDir, "files");
        File folder = new File(files, fileId);
        if (folder.isDirectory()) {
            return new Served(zip(fileId, folder), "application/zip");
        }
        File[] plain = files.listFiles((d, n) -> n.startsWith(fileId + ".") && new File(d, n).isFile());
        if (plain != null && plain.length > 0) {
            return new Served(Files.readAllBytes(plain[0].toPath()), contentType(plain[0].getName()));
        }
        return null;
    }

    /**
     * Zips a folder with entries in name order and fixed times, so the bytes only change when the
     * folder's files do; kept in memory until then.
     */
    private byte[] zip(String fileId, File folder) throws IOException {
        List<String> names = new ArrayList<>();
        list(folder, "", names);
        StringBuilder signature = new StringBuilder();
        for (String name : names) {
            File f = new File(folder, name);
            signature.append(name).append(':').append(f.length()).append(':').append(f.lastModified()).append('\n');
        }
        Object[] cached = zips.get(fileId);
        if (cached != null && cached[0].equals(signature.toString())) {
            return (byte[]) cached[1];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                ZipEntry entry = new ZipEntry(name);
                entry.setTimeLocal(ZIP_TIME);
                zip.putNextEntry(entry);
                if (!name.endsWith("/")) {
                    zip.write(Files.readAllBytes(new File(folder, name).toPath()));
                }
                zip.closeEntry();
            }
        }
        zips.put(fileId, new Object[]{signature.toString(), bytes.toByteArray()});
        return bytes.toByteArray();
    }

    private static void list(File dir, String prefix, List<String> names) {
        String[] children = dir.list();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (String child : children) {
            File f = new File(dir, child);
            if (f.isDirectory()) {
                names.add(prefix + child + "/");
                list(f, prefix + child + "/", names);
            } else {
                names.add(prefix + child);
            }
        }
    }

    private int download(HttpExchange ex) throws IOException {
        if (sessionUser(ex) == null) {
            return send(ex, 401, "text/plain; charset=utf-8", "Unauthorized");
        }
        String fileId = parseForm(ex.getRequestURI().getRawQuery()).get("fileId");
        Served served = fileId == null ? null : serveable(fileId);
        if (served == null) {
            return send(ex, 404, "text/plain; charset=utf-8", "Arquivo não encontrado: " + fileId);
        }
        return sendBytes(ex, served.bytes, served.contentType);
    }

    private int cover(HttpExchange ex, String id) throws IOException {
        if (!ID.matcher(id).matches()) {
            return send(ex, 404, "text/plain; charset=utf-8", "Capa não encontrada: " + id);
        }
        JsonObject entry = publication(id);
        String fileId = entry != null && entry.has("cover") ? entry.get("cover").getAsString() : id;
        Served served = serveable(fileId);
        if (served == null || served.contentType.equals("application/zip")) {
            return send(ex, 404, "text/plain; charset=utf-8", "Capa não encontrada: " + id);
        }
        return sendBytes(ex, served.bytes, served.contentType);
    }

    // ------------------------------------------------------------------ error reports

    private int report(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher m = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (m == null || !type.toLowerCase().startsWith("multipart/form-data") || !m.find()) {
            return send(ex, 400, "text/plain; charset=utf-8", "Esperado multipart/form-data");
        }
        byte[] body = readBody(ex);
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0 && pos + delimiter.length + 2 <= body.length) {
            pos += delimiter.length;
            if (body[pos] == '-' && body[pos + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int end = headersEnd < 0 ? -1 : indexOf(body, next, headersEnd + 4);
            if (end < 0) {
                return send(ex, 400, "text/plain; charset=utf-8", "Multipart malformado");
            }
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, end);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (filename.find()) {
                    files.put(safeName(filename.group(1).isEmpty() ? name.group(1) : filename.group(1)), data);
                } else {
                    fields.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = end + 2;
        }
        if (!fields.containsKey("title") || !fields.containsKey("description")) {
            return send(ex, 400, "text/plain; charset=utf-8", "Faltam título e descrição");
        }
        String id = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + "-" + reportCount.incrementAndGet();
        File dir = new File(reportsDir, id);
        dir.mkdirs();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // The app URL-encodes title and description before sending them.
            Files.write(new File(dir, safeName(field.getKey()) + ".txt").toPath(),
                    urlDecode(field.getValue()).getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            Files.write(new File(dir, file.getKey()).toPath(), file.getValue());
        }
        System.out.println("backend: error report saved in " + dir);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        return sendJson(ex, answer);
    }

    private static String safeName(String name) {
        String s = name.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        return s.isEmpty() || s.startsWith(".") ? "file" + s : s;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ HTTP helpers

    /** Sends the bytes whole (200) or the asked single range (206), or 416 for a range past the end. */
    private static int sendBytes(HttpExchange ex, byte[] bytes, String contentType) throws IOException {
        int length = bytes.length;
        int start = 0;
        int end = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=\\s*(\\d*)-(\\d*)\\s*").matcher(range);
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            try {
                if (m.group(1).isEmpty()) {
                    start = (int) Math.max(0, length - Long.parseLong(m.group(2)));
                } else {
                    start = (int) Math.min(Long.parseLong(m.group(1)), Integer.MAX_VALUE);
                    if (!m.group(2).isEmpty()) {
                        end = (int) Math.min(Long.parseLong(m.group(2)), length - 1);
                    }
                }
                if (start >= length || start > end) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    return send(ex, 416, "text/plain; charset=utf-8", "Range Not Satisfiable");
                }
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            } catch (NumberFormatException e) {
                start = 0;
                end = length - 1;
            }
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        return send(ex, status, contentType, Arrays.copyOfRange(bytes, start, end + 1));
    }

    /** JSON with every non-ASCII character escaped, so readers using any default charset get it right. */
    private static int sendJson(HttpExchange ex, JsonElement json) throws IOException {
        StringBuilder out = new StringBuilder();
        for (char c : json.toString().toCharArray()) {
            out.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return send(ex, 200, "application/json; charset=utf-8", out.toString());
    }

    private static int send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        return send(ex, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        return status;
    }

    private static int notAllowed(HttpExchange ex) throws IOException {
        return send(ex, 405, "text/plain; charset=utf-8", "Method Not Allowed");
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static Map<String, String> parseForm(byte[] body) {
        return parseForm(new String(body, StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseForm(String query) {
        Map<String, String> form = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty()) {
                    form.put(urlDecode(kv[0]), kv.length > 1 ? urlDecode(kv[1]) : "");
                }
            }
        }
        return form;
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static JsonElement readJson(File f) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".svg")) return "image/svg+xml";
        if (n.endsWith(".css")) return "text/css; charset=utf-8";
        if (n.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }
}
