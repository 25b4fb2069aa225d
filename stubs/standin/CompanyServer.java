package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the company's server: one HTTPS server on localhost, an ephemeral port, with a
 * certificate for localhost that the JDK's keytool makes at start. It serves the files placed in
 * {@link #files} at /files/&lt;name&gt;, records chat replies, and stores drive-backup assets.
 */
public final class CompanyServer implements AutoCloseable {
  /** One stored backup asset; partial when its body was shorter than its Content-Length. */
  public static final class Asset {
    public final String contentType;
    public final String fileName;
    public final String scope;
    public final byte[] body;
    public final boolean complete;

    Asset(String contentType, String fileName, String scope, byte[] body, boolean complete) {
      this.contentType = contentType;
      this.fileName = fileName;
      this.scope = scope;
      this.body = body;
      this.complete = complete;
    }
  }

  public final File files;
  /** Accepted chat replies, as their JSON bodies. */
  public final List<JSONObject> chatReplies = new CopyOnWriteArrayList<>();
  /** Stored backup assets by "&lt;deviceId&gt;/&lt;KIND&gt;/&lt;mediaId&gt;". */
  public final Map<String, Asset> assets = new ConcurrentHashMap<>();
  private final String token;
  private final HttpsServer server;

  /**
   * Starts the server and makes this JVM trust its certificate, as a device trusts the
   * company's server. Backup requests must carry this bearer token.
   */
  public CompanyServer(String token) throws Exception {
    this.token = token;
    File dir = Files.createTempDirectory("company-server").toFile();
    files = new File(dir, "files");
    files.mkdirs();
    SSLContext context = tlsContext(new File(dir, "localhost.p12"));
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/files/", this::file);
    server.createContext("/api/mobile/push/chat-reply", this::chatReply);
    server.createContext("/api/mobile/drive-backup/assets/", this::asset);
    server.start();
  }

  private static SSLContext tlsContext(File keyStoreFile) throws Exception {
    char[] password = "stand-in".toCharArray();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", "localhost", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
        "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
        "-keystore", keyStoreFile.getPath(), "-storepass", new String(password))
        .redirectErrorStream(true).start();
    String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(keyStoreFile)) {
      keyStore.load(input, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(keyStore);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
    return context;
  }

  public String baseUrl() {
    return "https://localhost:" + server.getAddress().getPort();
  }

  private static void answer(HttpExchange exchange, int status, String json) throws IOException {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(body);
    }
  }

  private void file(HttpExchange exchange) throws IOException {
    File file = new File(files, exchange.getRequestURI().getPath().substring("/files/".length()));
    if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()) {
      answer(exchange, 404, "");
      return;
    }
    exchange.sendResponseHeaders(200, file.length());
    try (OutputStream output = exchange.getResponseBody()) {
      Files.copy(file.toPath(), output);
    }
  }

  private void chatReply(HttpExchange exchange) throws IOException {
    try {
      JSONObject reply = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      if ("POST".equals(exchange.getRequestMethod()) && reply.optLong("groupId") > 0
          && !reply.optString("replyToken").isEmpty() && !reply.optString("body").isEmpty()) {
        chatReplies.add(reply);
        answer(exchange, 200, "{\"ok\":true}");
        return;
      }
    } catch (org.json.JSONException ignored) {
    }
    answer(exchange, 400, "{\"ok\":false}");
  }

  private void asset(HttpExchange exchange) throws IOException {
    String key = exchange.getRequestURI().getPath().substring("/api/mobile/drive-backup/assets/".length());
    String scope = exchange.getRequestHeaders().getFirst("X-Backup-Scope");
    if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      answer(exchange, 401, "{\"error\":\"unauthorized\"}");
      return;
    }
    if (scope == null || scope.isEmpty() || key.split("/").length != 3) {
      answer(exchange, 400, "{\"error\":\"bad request\"}");
      return;
    }
    Asset stored = assets.get(key);
    switch (exchange.getRequestMethod()) {
      case "PUT":
        store(exchange, key, scope);
        break;
      case "GET":
        answer(exchange, stored != null && stored.complete ? 200 : 404, "{}");
        break;
      case "DELETE":
        if (stored != null && !stored.complete) assets.remove(key);
        answer(exchange, 200, "{\"complete\":" + (stored != null && stored.complete) + "}");
        break;
      default:
        answer(exchange, 405, "{}");
    }
  }

  private void store(HttpExchange exchange, String key, String scope) throws IOException {
    String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try (InputStream input = exchange.getRequestBody()) {
      input.transferTo(body);
    } catch (IOException cut) {
      // The caller went away mid-body: what arrived is kept as a partial entry below.
    }
    if (!type.startsWith("image/") && !type.startsWith("video/")) {
      answer(exchange, 415, "{\"error\":\"unsupported media type\"}");
      return;
    }
    String length = exchange.getRequestHeaders().getFirst("Content-Length");
    boolean complete = length == null || Long.parseLong(length) == body.size();
    assets.put(key, new Asset(type, exchange.getRequestHeaders().getFirst("X-File-Name"), scope,
        body.toByteArray(), complete));
    answer(exchange, complete ? 201 : 400, "{\"complete\":" + complete + "}");
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
