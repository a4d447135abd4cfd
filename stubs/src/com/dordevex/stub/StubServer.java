// Stand-in for the consultation server used by the app's tests and start command.
package com.dordevex.stub;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the consultation server, used by the app's tests and start command. Serves what the
 * client calls on 127.0.0.1; state lives in memory, seeded from the data dir (system property
 * stub.data, else stubs/data under the working dir).
 */
public final class StubServer {
  static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
  private static final Set<String> KINDS = Set.of("tongue", "face", "affected");

  /** An HTTP error, answered as {"detail": message}. */
  @SuppressWarnings("serial")
  static final class Fail extends RuntimeException {
    final int status;

    Fail(int status, String detail) {
      super(detail);
      this.status = status;
    }
  }

  private record Conv(String id, String user, String title, String backend, JsonArray messages, long millis) {
  }

  private record Blob(String type, byte[] bytes) {
  }

  private final HttpServer http;
  private final ExecutorService pool = Executors.newCachedThreadPool();
  private final JsonObject models, contact, about, version;
  private final JsonArray accounts;
  final JsonArray cases;
  final List<String> emergencies;
  private final Map<String, Blob> blobs = new ConcurrentHashMap<>(); // GET path -> bytes
  private final List<String> uploads = new CopyOnWriteArrayList<>();
  private final AtomicInteger uploadIds = new AtomicInteger();
  private final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> user_id
  private final Map<String, Conv> convs = new HashMap<>(); // guarded by itself
  private long lastMillis; // guarded by convs
  private int convIds; // guarded by convs
  volatile boolean failChat;
  volatile ChatRequestLog lastChat;
  private volatile Integer appVersion;

  private StubServer(int port) throws IOException {
    Path dir = Path.of(System.getProperty("stub.data", "stubs/data"));
    models = read(dir, "models.json").getAsJsonObject();
    contact = read(dir, "contact.json").getAsJsonObject();
    about = read(dir, "about.json").getAsJsonObject();
    version = read(dir, "app-version.json").getAsJsonObject();
    accounts = read(dir, "accounts.json").getAsJsonArray();
    cases = read(dir, "cases.json").getAsJsonArray();
    emergencies = Files.readAllLines(dir.resolve("emergencies.txt")).stream().map(String::trim)
        .filter(l -> !l.isEmpty() && !l.startsWith("#")).toList();
    blobs.put("/media/qr.png", new Blob("image/png", Files.readAllBytes(dir.resolve("qr.png"))));
    blobs.put("/download/app-update.apk", new Blob("application/vnd.android.package-archive",
        Files.readAllBytes(dir.resolve("app-update.apk"))));
    JsonArray seeds = read(dir, "conversations.json").getAsJsonArray();
    for (int i = 0; i < seeds.size(); i++) { // the first seed is the newest, a minute old
      JsonObject c = seeds.get(i).getAsJsonObject();
      convs.put(str(c, "id"), new Conv(str(c, "id"), str(c, "user_id"), str(c, "title"), str(c, "backend"),
          c.getAsJsonArray("messages"), System.currentTimeMillis() - 60_000L * (i + 1)));
    }
    http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    http.createContext("/", this::handle);
    http.setExecutor(pool);
  }

  /** Binds 127.0.0.1:port (0 = a free port), loads the data dir and starts serving. */
  public static StubServer start(int port) throws IOException {
    StubServer s = new StubServer(port);
    s.http.start();
    return s;
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
    pool.shutdownNow();
  }

  /** The last POST /api/chat received (failed ones too), or null before any. */
  public ChatRequestLog lastChat() {
    return lastChat;
  }

  /** Paths of the stored uploads, oldest first, e.g. "/media/uploads/tongue-1.jpg". */
  public List<String> uploads() {
    return List.copyOf(uploads);
  }

  /** When true, POST /api/chat answers HTTP 500. */
  public void setFailChat(boolean fail) {
    failChat = fail;
  }

  /** Overrides the offered versionCode; versionName becomes "1.0.&lt;code&gt;". */
  public void setAppVersion(int versionCode) {
    appVersion = versionCode;
  }

  public static void main(String[] args) throws Exception {
    System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    Thread.currentThread().join();
  }

  String defaultBackend() {
    return str(models, "default");
  }

  JsonObject backend(String id) {
    for (JsonElement e : models.getAsJsonArray("backends"))
      if (id.equals(str(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
    return null;
  }

  private void handle(HttpExchange ex) {
    try {
      route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath());
    } catch (Fail f) {
      trySend(ex, f.status, f.getMessage());
    } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | ClassCastException e) {
      trySend(ex, 400, "请求格式错误");
    } catch (IOException e) {
      // client gone
    } catch (RuntimeException e) {
      trySend(ex, 500, "服务器内部错误：" + e);
    } finally {
      ex.close();
    }
  }

  private void route(HttpExchange ex, String method, String path) throws IOException {
    switch (method + " " + path) {
      case "GET /api/health" -> send(ex, 200, obj("status", "ok", "cases_loaded", cases.size(),
          "default_backend", defaultBackend()));
      case "GET /api/models" -> send(ex, 200, models);
      case "GET /api/contact" -> send(ex, 200, contact);
      case "GET /api/about" -> send(ex, 200, about);
      case "GET /api/app-version" -> {
        String host = ex.getRequestHeaders().getFirst("Host");
        Integer v = appVersion;
        send(ex, 200, obj("versionCode", v != null ? v : version.get("versionCode").getAsInt(),
            "versionName", v != null ? "1.0." + v : str(version, "versionName"),
            "downloadUrl", (host == null ? baseUrl() : "http://" + host) + "/download/app-update.apk",
            "forceUpdate", version.get("forceUpdate").getAsBoolean(),
            "releaseNotes", str(version, "releaseNotes")));
      }
      case "POST /api/login" -> login(ex, body(ex));
      case "POST /api/logout" -> {
        String token = str(body(ex), "token");
        if (token != null) tokens.remove(token);
        send(ex, 200, obj());
      }
      case "GET /api/history" -> history(ex, user(query(ex, "token")));
      case "POST /api/history" -> save(ex, body(ex));
      case "POST /api/upload" -> upload(ex);
      case "POST /api/chat" -> Chat.handle(this, ex, body(ex));
      default -> {
        Blob blob = method.equals("GET") ? blobs.get(path) : null;
        if (path.startsWith("/api/history/") && (method.equals("GET") || method.equals("DELETE"))) {
          conversation(ex, path.substring(13), user(query(ex, "token")));
        } else if (blob != null) {
          ex.getResponseHeaders().set("Content-Type", blob.type());
          ex.sendResponseHeaders(200, blob.bytes().length == 0 ? -1 : blob.bytes().length);
          ex.getResponseBody().write(blob.bytes());
        } else {
          throw new Fail(404, "Not found");
        }
      }
    }
  }

  private void login(HttpExchange ex, JsonObject b) throws IOException {
    String id = str(b, "identifier"), password = str(b, "password");
    if (id == null || id.isBlank() || password == null || password.isBlank())
      throw new Fail(400, "请输入账号和密码");
    for (JsonElement e : accounts) {
      JsonObject a = e.getAsJsonObject();
      if (id.trim().equals(str(a, "identifier")) && password.equals(str(a, "password"))) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, str(a, "user_id"));
        send(ex, 200, obj("user_id", str(a, "user_id"), "identifier", str(a, "identifier"),
            "token", token, "password_set", true));
        return;
      }
    }
    throw new Fail(400, "账号或密码错误");
  }

  private String user(String token) {
    String user = token == null ? null : tokens.get(token);
    if (user == null) throw new Fail(401, "登录已失效，请重新登录");
    return user;
  }

  private void history(HttpExchange ex, String user) throws IOException {
    List<Object> list = new ArrayList<>();
    synchronized (convs) {
      convs.values().stream().filter(c -> c.user().equals(user))
          .sorted(Comparator.comparingLong(Conv::millis).reversed())
          .forEach(c -> list.add(obj("id", c.id(), "title", c.title(), "preview", preview(c.messages()),
              "updated_at", BigDecimal.valueOf(c.millis(), 3))));
    }
    send(ex, 200, obj("conversations", list));
  }

  private static String preview(JsonArray messages) {
    if (messages.isEmpty()) return "";
    String s = String.valueOf(str(messages.get(messages.size() - 1).getAsJsonObject(), "content"))
        .replaceAll("\\s+", " ").trim();
    return s.codePointCount(0, s.length()) > 40 ? s.substring(0, s.offsetByCodePoints(0, 40)) + "…" : s;
  }

  private void conversation(HttpExchange ex, String id, String user) throws IOException {
    Object answer;
    synchronized (convs) {
      Conv c = own(id, user);
      if (ex.getRequestMethod().equals("DELETE")) {
        convs.remove(id);
        answer = obj();
      } else {
        answer = obj("id", c.id(), "title", c.title(), "backend", c.backend(), "messages", c.messages());
      }
    }
    send(ex, 200, answer);
  }

  private Conv own(String id, String user) {
    Conv c = convs.get(id);
    if (c == null || !c.user().equals(user)) throw new Fail(404, "对话不存在");
    return c;
  }

  private void save(HttpExchange ex, JsonObject b) throws IOException {
    String user = user(str(b, "token")), id = str(b, "conversation_id");
    String title = str(b, "title"), backend = str(b, "backend");
    JsonArray messages = b.get("messages") instanceof JsonArray a ? a.deepCopy() : new JsonArray();
    synchronized (convs) {
      if (id == null) id = "c" + ++convIds;
      else own(id, user);
      lastMillis = Math.max(System.currentTimeMillis(), lastMillis + 1); // each save strictly newer
      convs.put(id, new Conv(id, user, title == null || title.isBlank() ? "新对话" : title,
          backend == null ? defaultBackend() : backend, messages, lastMillis));
    }
    send(ex, 200, obj("id", id));
  }

  private void upload(HttpExchange ex) throws IOException {
    String kind = query(ex, "kind");
    if (kind == null || !KINDS.contains(kind)) throw new Fail(400, "不支持的上传类型：" + kind);
    Blob part = filePart(ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("Content-Type"));
    if (part == null) throw new Fail(400, "缺少上传文件 file");
    if (!part.type().startsWith("image/")) throw new Fail(415, "仅支持上传图片文件");
    String ext = part.type().substring(6).replace("jpeg", "jpg").replaceAll("[^a-z0-9]", "");
    String url = "/media/uploads/" + kind + "-" + uploadIds.incrementAndGet() + "." + ext;
    blobs.put(url, part);
    uploads.add(url);
    send(ex, 200, obj("url", url, "kind", kind, "size", part.bytes().length));
  }

  /** The part named "file" of a multipart/form-data body, with its Content-Type, or null. */
  private static Blob filePart(byte[] body, String contentType) {
    int at = contentType == null ? -1 : contentType.indexOf("boundary=");
    if (at < 0) return null;
    String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
    byte[] delimiter = ("\r\n--" + boundary).getBytes(ISO_8859_1);
    int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) - 2; // first has no CRLF
    while (pos >= -2) { // pos: where the delimiter's CRLF is (or would be)
      int start = pos + delimiter.length;
      int headEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
      int end = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd + 4);
      if (end < 0) return null; // closing delimiter or truncated body
      String type = "application/octet-stream";
      boolean isFile = false;
      for (String line : new String(body, start, headEnd - start, UTF_8).toLowerCase().split("\r\n")) {
        if (line.startsWith("content-disposition:")) isFile = line.matches(".*[;\\s]name=\"file\".*");
        if (line.startsWith("content-type:")) type = line.substring(13).trim();
      }
      if (isFile) return new Blob(type, Arrays.copyOfRange(body, headEnd + 4, end));
      pos = end;
    }
    return null;
  }

  private static int indexOf(byte[] hay, byte[] needle, int from) {
    outer:
    for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
      for (int j = 0; j < needle.length; j++)
        if (hay[i + j] != needle[j]) continue outer;
      return i;
    }
    return -1;
  }

  private static JsonElement read(Path dir, String name) throws IOException {
    return JsonParser.parseString(Files.readString(dir.resolve(name)));
  }

  private static JsonObject body(HttpExchange ex) throws IOException {
    return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), UTF_8)).getAsJsonObject();
  }

  private static String query(HttpExchange ex, String name) {
    String raw = ex.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      if (URLDecoder.decode(kv[0], UTF_8).equals(name))
        return kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "";
    }
    return null;
  }

  /** A string field, or null when missing or JSON null. */
  static String str(JsonObject o, String key) {
    JsonElement e = o.get(key);
    return e == null || e.isJsonNull() ? null : e.getAsString();
  }

  /** An ordered JSON object from alternating keys and values. */
  static Map<String, Object> obj(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  private static void send(HttpExchange ex, int status, Object body) throws IOException {
    byte[] bytes = GSON.toJson(body).getBytes(UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    ex.getResponseBody().write(bytes);
  }

  private static void trySend(HttpExchange ex, int status, String detail) {
    try {
      if (ex.getResponseCode() == -1) send(ex, status, obj("detail", detail)); // nothing sent yet
    } catch (IOException e) {
      // client gone
    }
  }
}
