// A small local replacement of the app's API server, for runs and tests here (the real server
// can't be had). Plain JDK 17 (com.sun.net.httpserver), everything in memory, loopback only.
// Every call is a POST; anything that does not match a call below gets 400.
//
//   /api            form-encoded: select=ping -> "online"
//                   select=getUserInfo&username&proUser -> [{"username","password","email"}] or []
//                   select=addUser&username&password&email -> "userAdded" | "userExists"
//                   select=changePassword&username -> "success" (recorded, no mail) | "userNotFound"
//   /deleteAccount  JSON {"username","password"(plain)}: MD5 %032X of the UTF-8 password must equal
//                   the stored hash -> {"status":"true"|"false","data":{"message":{"hint":"..."}}}
//   /exercises      any body -> [[name,type],...] from exercises.json (type "strength"/"cardio")
//   /csvExport      multipart/form-data, parts username + csvfile -> "success"
//   /messages       any body -> [{"messageID","date"(MM/dd/yyyy),"title","body"},...]
//   /backup         multipart parts username + dbfile -> "success";
//                   form select=download&username -> 200 raw bytes | 404 when none stored
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiStandIn {

    private record User(String username, String passwordHash, String email) { }

    private record Reply(int status, String type, byte[] body) { }

    private static final Pattern PART_NAME =
            Pattern.compile("(?i)content-disposition:[^\\r\\n]*?[;\\s]name=\"([^\"]*)\"");

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, byte[]> csvFiles = new ConcurrentHashMap<>();
    private final Map<String, byte[]> backups = new ConcurrentHashMap<>();
    private final List<String> resetRequests = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();
    private final String exercisesJson;
    private final HttpServer server;
    private final ExecutorService pool;
    private volatile boolean verbose;

    private ApiStandIn(int port) throws IOException {
        exercisesJson = toJson(loadExercises());
        messages.addAll(loadMessages());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port). */
    public static ApiStandIn start(int port) {
        try {
            return new ApiStandIn(port);
        } catch (IOException e) {
            throw new UncheckedIOException("stand-in could not listen on 127.0.0.1:" + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        ApiStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        s.verbose = true;
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.err.println("API stand-in listening on http://127.0.0.1:" + s.port() + "/");
        new CountDownLatch(1).await();
    }

    // ---- state, for tests ----

    public void addUser(String username, String passwordHash, String email) {
        users.put(username, new User(username, passwordHash, email == null ? "" : email));
    }

    public boolean hasUser(String username) {
        return users.containsKey(username);
    }

    /** Usernames of accepted changePassword calls, oldest first. */
    public List<String> resetRequests() {
        return List.copyOf(resetRequests);
    }

    /** The last CSV uploaded for the user, or null. */
    public byte[] csvFor(String username) {
        byte[] b = csvFiles.get(username);
        return b == null ? null : b.clone();
    }

    /** The last database backup uploaded for the user, or null. */
    public byte[] backupFor(String username) {
        byte[] b = backups.get(username);
        return b == null ? null : b.clone();
    }

    /** Appends a message served by /messages; date is expected as MM/dd/yyyy, id as an integer. */
    public void addMessage(String id, String date, String title, String body) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("messageID", id);
        m.put("date", date);
        m.put("title", title);
        m.put("body", body);
        if (m.containsValue(null)) throw new IllegalArgumentException("message fields must not be null");
        messages.add(m);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            r = "POST".equals(ex.getRequestMethod()) ? route(ex.getRequestURI().getPath(), ct, body) : null;
            if (r == null) r = text(400, "bad request");
        } catch (IllegalArgumentException e) {
            r = text(400, "bad request: " + e.getMessage());
        } catch (Exception e) {
            r = text(500, "server error: " + e);
        }
        if (verbose) System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status());
        try {
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            if (r.body().length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(r.body());
                }
            }
        } catch (IOException ignored) {
            // client went away
        } finally {
            ex.close();
        }
    }

    private Reply route(String path, String contentType, byte[] body) {
        boolean multipart = contentType != null
                && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data");
        switch (path) {
            case "/api": return api(form(body));
            case "/deleteAccount": return deleteAccount(body);
            case "/exercises": return json(exercisesJson);
            case "/messages": return json(toJson(new ArrayList<>(messages)));
            case "/csvExport": return storeUpload(multipart(contentType, body), "csvfile", csvFiles);
            case "/backup":
                if (multipart) return storeUpload(multipart(contentType, body), "dbfile", backups);
                Map<String, String> f = form(body);
                if (!"download".equals(f.get("select"))) return null;
                byte[] file = backups.get(need(f, "username"));
                return file == null ? text(404, "no backup")
                        : new Reply(200, "application/octet-stream", file);
            default: return null;
        }
    }

    private Reply api(Map<String, String> f) {
        String select = f.get("select");
        if (select == null) return null;
        switch (select) {
            case "ping":
                return text(200, "online");
            case "getUserInfo": {
                User u = users.get(need(f, "username"));
                if (u == null) return json("[]");
                Map<String, String> row = new LinkedHashMap<>();
                row.put("username", u.username());
                row.put("password", u.passwordHash());
                row.put("email", u.email());
                return json(toJson(List.of(row)));
            }
            case "addUser": {
                String name = need(f, "username");
                User u = new User(name, need(f, "password"), f.getOrDefault("email", ""));
                return text(200, users.putIfAbsent(name, u) == null ? "userAdded" : "userExists");
            }
            case "changePassword": {
                String name = need(f, "username");
                if (!users.containsKey(name)) return text(200, "userNotFound");
                resetRequests.add(name);
                return text(200, "success");
            }
            default:
                return null;
        }
    }

    private Reply deleteAccount(byte[] body) {
        if (!(new JsonReader(decodeText(body)).parseAll() instanceof Map<?, ?> m)
                || !(m.get("username") instanceof String name)
                || !(m.get("password") instanceof String password)) {
            throw new IllegalArgumentException("expected JSON {\"username\":..,\"password\":..}");
        }
        User u = users.get(name);
        boolean ok = false;
        String hint;
        if (u == null) {
            hint = "Unknown username";
        } else if (!u.passwordHash().equals(md5Upper(password))) {
            hint = "Incorrect password";
        } else if (users.remove(name, u)) {
            csvFiles.remove(name);
            backups.remove(name);
            ok = true;
            hint = "Account deleted";
        } else {
            hint = "Unknown username";
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", ok ? "true" : "false");
        reply.put("data", Map.of("message", Map.of("hint", hint)));
        return json(toJson(reply));
    }

    private static Reply storeUpload(Map<String, byte[]> parts, String filePart, Map<String, byte[]> store) {
        byte[] user = parts.get("username");
        byte[] file = parts.get(filePart);
        if (user == null || file == null) throw new IllegalArgumentException("needs parts username and " + filePart);
        String name = decodeText(user).trim();
        if (name.isEmpty()) throw new IllegalArgumentException("empty username");
        store.put(name, file);
        return text(200, "success");
    }

    private static Reply text(int status, String s) {
        return new Reply(status, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(String s) {
        return new Reply(200, "application/json", s.getBytes(StandardCharsets.UTF_8));
    }

    private static String need(Map<String, String> f, String key) {
        String v = f.get(key);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException("missing " + key);
        return v;
    }

    // ---- decoding ----

    static String md5Upper(String plain) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(plain.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** UTF-8 when the bytes are valid UTF-8, else ISO-8859-1 (what DataOutputStream.writeBytes sends). */
    private static String decodeText(byte[] b) {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, StandardCharsets.ISO_8859_1);
        }
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> m = new HashMap<>();
        String s = new String(body, StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Parts by name, up to the close delimiter (--boundary--). */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        String boundary = null;
        if (contentType != null) {
            for (String p : contentType.split(";")) {
                p = p.trim();
                if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
            }
        }
        if (boundary == null || boundary.isEmpty()) throw new IllegalArgumentException("not multipart/form-data with a boundary");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> starts = new ArrayList<>();
        for (int i = indexOf(body, delim, 0); i >= 0; i = indexOf(body, delim, i + delim.length)) {
            if (i == 0 || (i >= 2 && body[i - 2] == '\r' && body[i - 1] == '\n')) starts.add(i);
        }
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        for (int k = 0; k + 1 < starts.size(); k++) {
            int from = starts.get(k) + delim.length;
            int to = starts.get(k + 1) - 2;
            if (from + 1 < body.length && body[from] == '-' && body[from + 1] == '-') break; // close delimiter
            int headerEnd = indexOf(body, blank, from);
            if (headerEnd < 0 || headerEnd + blank.length > to) throw new IllegalArgumentException("malformed part");
            Matcher m = PART_NAME.matcher(new String(body, from, headerEnd - from, StandardCharsets.ISO_8859_1));
            if (m.find()) parts.put(m.group(1), Arrays.copyOfRange(body, headerEnd + blank.length, to));
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- data files ----

    private static List<List<String>> loadExercises() {
        Object root = new JsonReader(readData("exercises.json")).parseAll();
        Object rows = root instanceof Map<?, ?> m ? m.get("exercises") : root;
        if (!(rows instanceof List<?> list)) throw new IllegalStateException("exercises.json: no exercise list");
        List<List<String>> out = new ArrayList<>();
        for (Object row : list) {
            if (!(row instanceof List<?> r) || r.size() < 2 || !(r.get(0) instanceof String name)
                    || !(r.get(1) instanceof String type)) {
                throw new IllegalStateException("exercises.json: bad row " + row);
            }
            out.add(List.of(name, type));
        }
        return out;
    }

    private static List<Map<String, String>> loadMessages() {
        Object root = new JsonReader(readData("messages.json")).parseAll();
        Object rows = root instanceof Map<?, ?> m ? m.get("messages") : root;
        if (!(rows instanceof List<?> list)) throw new IllegalStateException("messages.json: no message list");
        List<Map<String, String>> out = new ArrayList<>();
        for (Object row : list) {
            if (!(row instanceof Map<?, ?> r)) throw new IllegalStateException("messages.json: bad entry " + row);
            Map<String, String> msg = new LinkedHashMap<>();
            for (String k : List.of("messageID", "date", "title", "body")) {
                if (!(r.get(k) instanceof String v)) throw new IllegalStateException("messages.json: entry lacks " + k);
                msg.put(k, v);
            }
            out.add(msg);
        }
        return out;
    }

    /** From the classpath next to this class, else -Dstandin.dir, stubs/standin/ or standin/ under the working directory. */
    private static String readData(String name) {
        try {
            try (InputStream in = ApiStandIn.class.getResourceAsStream(name)) {
                if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            List<Path> tried = new ArrayList<>();
            String dir = System.getProperty("standin.dir");
            if (dir != null) tried.add(Path.of(dir, name));
            tried.add(Path.of("stubs", "standin", name));
            tried.add(Path.of("standin", name));
            for (Path p : tried) if (Files.isRegularFile(p)) return Files.readString(p, StandardCharsets.UTF_8);
            throw new IllegalStateException(name + " not on the classpath next to standin.ApiStandIn nor at " + tried
                    + " (working directory " + Path.of("").toAbsolutePath() + "); set -Dstandin.dir");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- minimal JSON: objects, arrays, strings; numbers/true/false kept as their text, null as null ----

    /** Writes Maps, Lists and Strings; non-ASCII is escaped, since the app reads replies as ISO-8859-1. */
    static String toJson(Object o) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, o);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object o) {
        if (o instanceof Map<?, ?> m) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(sep);
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof List<?> l) {
            sb.append('[');
            String sep = "";
            for (Object e : l) {
                sb.append(sep);
                writeJson(sb, e);
                sep = ",";
            }
            sb.append(']');
        } else if (o == null) {
            sb.append("null");
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    private static final class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object parseAll() {
            Object v = value();
            ws();
            if (i != s.length()) throw bad();
            return v;
        }

        private IllegalArgumentException bad() {
            return new IllegalArgumentException("bad JSON at offset " + i);
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private char next() {
            ws();
            if (i >= s.length()) throw bad();
            return s.charAt(i);
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (next() == '}') { i++; return m; }
                while (true) {
                    if (next() != '"') throw bad();
                    String k = string();
                    if (next() != ':') throw bad();
                    i++;
                    m.put(k, value());
                    c = next();
                    i++;
                    if (c == '}') return m;
                    if (c != ',') throw bad();
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (next() == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    c = next();
                    i++;
                    if (c == ']') return l;
                    if (c != ',') throw bad();
                }
            }
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String tok = s.substring(start, i);
            if (tok.equals("null")) return null;
            if (tok.equals("true") || tok.equals("false") || tok.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) return tok;
            throw bad();
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            i++; // opening quote
            while (true) {
                if (i >= s.length()) throw bad();
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                if (i >= s.length()) throw bad();
                char e = s.charAt(i++);
                switch (e) {
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw bad();
                        try {
                            sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw bad();
                        }
                        i += 4;
                        break;
                    default:
                        if ("\"\\/".indexOf(e) < 0) throw bad();
                        sb.append(e);
                }
            }
        }
    }
}
