/*
 * Stands in for the SDK's config, upload, public-IP and speed-test servers, on 127.0.0.1 only.
 * HTTPS on 443 (api.datacollection.example, data-api.example, api.ipify.org) and HTTP on 80
 * (cdn1..3.example, upload-server.example), dispatched by Host header. Names resolve through
 * stubs/hosts (-Djdk.net.hosts.file); the TLS key comes from -Djavax.net.ssl.trustStore. The config
 * server answers stubs/config.json until a run sets another config.
 */
package localservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LocalServers {
    private static final long DOWNLOAD_LIMIT = 200L * 1024 * 1024;
    private static LocalServers running;

    private final HttpsServer https;
    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, List<String>> reports = new ConcurrentHashMap<>();
    private final AtomicInteger configRequests = new AtomicInteger();
    private volatile String config = defaultConfig();
    private volatile String configQuery;
    private volatile int uploadStatus = 200;

    private LocalServers() throws Exception {
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-servers");
            t.setDaemon(true);
            return t;
        });
        InetAddress lo = InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1});
        https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::handleHttps);
        https.setExecutor(pool);
        http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
        http.createContext("/", this::handleHttp);
        http.setExecutor(pool);
        try {
            https.start();
            http.start();
        } catch (RuntimeException e) {
            https.stop(0);
            http.stop(0);
            pool.shutdownNow();
            throw e;
        }
    }

    /** Starts both servers, or returns the ones already running (in this class loader). */
    public static synchronized LocalServers start() {
        if (running == null) {
            try {
                running = new LocalServers();
            } catch (Exception e) {
                throw new IllegalStateException("cannot start local servers", e);
            }
        }
        return running;
    }

    /** Stops both servers and frees ports 80 and 443; start() afterwards makes fresh ones. */
    public void stop() {
        synchronized (LocalServers.class) {
            https.stop(0);
            http.stop(0);
            pool.shutdownNow();
            if (running == this) running = null;
        }
    }

    /** The body of GET /config/back/; null answers 500. */
    public void setConfig(String json) { config = json; }

    /** Status answered to data-api uploads that pass the checks (default 200). */
    public void setUploadStatus(int code) { uploadStatus = code; }

    /** Decoded JSON bodies accepted for an upload type ("core", "daily", ...), oldest first. */
    public List<String> reports(String type) {
        List<String> l = reports.get(type);
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }

    /** Number of GET /config/back/ requests seen, whatever their outcome. */
    public int configRequests() { return configRequests.get(); }

    /** The query of the last GET /config/back/ request, decoded. */
    public String configQuery() { return configQuery; }

    /** Forgets received reports and counts and restores the defaults (stubs/config.json, status 200). */
    public void reset() {
        reports.clear();
        configRequests.set(0);
        config = defaultConfig();
        uploadStatus = 200;
    }

    /** The config kept in stubs/config.json, read from the working directory (the project's). */
    private static String defaultConfig() {
        try {
            return new String(Files.readAllBytes(Paths.get("stubs", "config.json")), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read stubs/config.json", e);
        }
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, pass);
        }
        // The JDK provider is named so that a provider installed by Robolectric (Conscrypt)
        // does not take over the server side.
        KeyManagerFactory kmf;
        SSLContext ctx;
        try {
            kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            ctx = SSLContext.getInstance("TLS", "SunJSSE");
        } catch (java.security.GeneralSecurityException e) {
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            ctx = SSLContext.getInstance("TLS");
        }
        kmf.init(ks, pass);
        ctx.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS classes cannot initialise while Robolectric's Conscrypt is the first
        // provider (it rejects the binary curves they list), and a failed class initialisation
        // lasts for the JVM: they are loaded here with Conscrypt set aside for a moment.
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) Security.removeProvider("Conscrypt");
        try {
            ctx.createSSLEngine();
        } finally {
            if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
        }
        return ctx;
    }

    private static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null) return "";
        int colon = h.lastIndexOf(':');
        return (colon > 0 && !h.endsWith("]") ? h.substring(0, colon) : h).toLowerCase();
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        if (b != null) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b == null ? -1 : b.length);
        if (b != null) ex.getResponseBody().write(b);
        ex.close();
    }

    private void handleHttps(HttpExchange ex) throws IOException {
        try {
            String host = host(ex);
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if ("HEAD".equals(method)) {
                send(ex, 200, null);
            } else if (host.equals("api.datacollection.example") && "GET".equals(method)
                    && path.startsWith("/config/back")) {
                configRequests.incrementAndGet();
                configQuery = ex.getRequestURI().getQuery();
                String body = config;
                if (ex.getRequestHeaders().getFirst("X-CLIENT-ID") == null
                        || ex.getRequestHeaders().getFirst("X-CLIENT-SECRET") == null) {
                    send(ex, 400, null);
                } else {
                    send(ex, body == null ? 500 : 200, body);
                }
            } else if (host.equals("data-api.example") && "POST".equals(method)
                    && path.startsWith("/android/v3/")) {
                handleUpload(ex, path.substring("/android/v3/".length()));
            } else if (host.equals("api.ipify.org") && "GET".equals(method)) {
                // Answers the address this server sees, a loopback one here, as plain text
                // whatever the query; api.ipify.org answers the caller's public address and gives
                // JSON when asked with format=json.
                byte[] ip = ex.getRemoteAddress().getAddress().getHostAddress()
                        .getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/plain");
                ex.sendResponseHeaders(200, ip.length);
                ex.getResponseBody().write(ip);
                ex.close();
            } else {
                send(ex, 404, null);
            }
        } finally {
            ex.close();
        }
    }

    private void handleUpload(HttpExchange ex, String type) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        // DbUploader and DailyJsonUploader both sign the body bytes as sent (gzipped for DbUploader)
        // with the client secret: upper-case hex HMAC-SHA256 in X-hmac.
        String secret = System.getProperty("datacollection.clientSecret");
        String sent = ex.getRequestHeaders().getFirst("X-hmac");
        if (sent == null || (secret != null && !secret.isEmpty() && !MessageDigest.isEqual(
                hmac(raw, secret).getBytes(StandardCharsets.US_ASCII),
                sent.getBytes(StandardCharsets.US_ASCII)))) {
            send(ex, 400, null);
            return;
        }
        String text;
        try {
            byte[] body = raw;
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                    body = in.readAllBytes();
                }
            }
            text = new String(body, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            send(ex, 400, null);
            return;
        }
        if (!text.startsWith("{") || !text.endsWith("}")) {
            send(ex, 400, null);
            return;
        }
        reports.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(text);
        send(ex, uploadStatus, null);
    }

    private static String hmac(byte[] data, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().withUpperCase().formatHex(mac.doFinal(data));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handleHttp(HttpExchange ex) throws IOException {
        try {
            String host = host(ex);
            String method = ex.getRequestMethod();
            if ("HEAD".equals(method)) {
                send(ex, 200, null);
            } else if ("GET".equals(method) && host.matches("cdn\\d+\\.example")
                    && ex.getRequestURI().getPath().equals("/data.zip")) {
                ex.getResponseHeaders().set("Content-Type", "application/zip");
                ex.sendResponseHeaders(200, 0);
                byte[] chunk = new byte[64 * 1024];
                new java.util.Random(1).nextBytes(chunk);
                OutputStream out = ex.getResponseBody();
                try {
                    for (long sent = 0; sent < DOWNLOAD_LIMIT; sent += chunk.length) {
                        out.write(chunk);
                    }
                } catch (IOException clientGone) {
                    // the download test closes the connection when its time is up
                }
            } else if ("POST".equals(method) && host.equals("upload-server.example")) {
                try (InputStream in = ex.getRequestBody()) {
                    in.transferTo(OutputStream.nullOutputStream());
                } catch (IOException clientGone) {
                    return;
                }
                send(ex, 200, null);
            } else {
                send(ex, 404, null);
            }
        } finally {
            ex.close();
        }
    }
}
