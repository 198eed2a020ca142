/*
 * Stand-in for the short-link tool's outside shortening service (the JSON "create.php" API that
 * ShortenerEngine calls). An HTTPS server on 127.0.0.1 that really stores each long -> short mapping in
 * memory and redirects a short link to its long one:
 *   GET /create.php?format=json&url=LONG[&shorturl=ALIAS]  -> {"shorturl":"https://HOST/CODE"}
 *       refused: {"errorcode":1,"errormessage":...} (missing or invalid url), {"errorcode":2,...} (bad or taken alias)
 *   GET /CODE -> 301 to the long URL (404 when unknown)
 * HOST is the request's Host header, so the short links point back at this server.
 *
 * Start: java stubs/ShortUrlServer.java PORT KEYSTORE [NAME...]
 *   PORT 0 picks a free port; the first line printed is "listening on https://127.0.0.1:PORT".
 *   KEYSTORE (PKCS12, password "changeit") holds the server's own certificate; when the file does not exist it is
 *   made with the JDK's keytool for 127.0.0.1, localhost and each NAME. A client trusts the stand-in by using the
 *   same file as its trust store (e.g. -Djavax.net.ssl.trustStore=KEYSTORE -Djavax.net.ssl.trustStorePassword=changeit).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShortUrlServer {
    static final char[] PASS = "changeit".toCharArray();
    static final Map<String, String> links = new ConcurrentHashMap<>();
    static final SecureRandom rnd = new SecureRandom();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File ks = new File(args[1]);
        if (!ks.exists()) makeKeystore(ks, args);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { store.load(in, PASS); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASS);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ShortUrlServer::handle);
        server.start();
        System.out.println("listening on https://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    static void makeKeystore(File ks, String[] args) throws Exception {
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1,dns:localhost");
        for (int i = 2; i < args.length; i++) san.append(",dns:").append(args[i]);
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "shorturl", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/create.php")) {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String[] answer = create(q.get("url"), q.get("shorturl"), ex.getRequestHeaders().getFirst("Host"));
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            ex.getResponseBody().write(body);
        } else {
            String target = links.get(path.substring(1));
            if (target != null) ex.getResponseHeaders().set("Location", target);
            ex.sendResponseHeaders(target != null ? 301 : 404, -1);
        }
        ex.close();
    }

    /** Returns {http status, json body}. */
    static String[] create(String url, String alias, String host) {
        if (url == null || url.isBlank()) return error(1, "Please specify a URL to shorten.");
        if (!validUrl(url)) return error(1, "Please enter a valid URL to shorten.");
        String code;
        synchronized (links) {
            if (alias != null && !alias.isEmpty()) {
                if (!alias.matches("[A-Za-z0-9_]{5,30}")) {
                    return error(2, "Short URLs must be 5-30 letters, digits or underscores.");
                }
                if (links.containsKey(alias)) {
                    return error(2, "The short URL you picked already exists, please choose another.");
                }
                code = alias;
            } else {
                do code = randomCode(); while (links.containsKey(code));
            }
            links.put(code, url);
        }
        return new String[] {"200", "{\"shorturl\":\"https://" + jsonText(host) + "/" + code + "\"}"};
    }

    static boolean validUrl(String url) {
        try {
            URI u = new URI(url);
            String scheme = u.getScheme(), host = u.getHost();
            return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                    && host != null && host.matches("([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)*[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?");
        } catch (Exception e) {
            return false;
        }
    }

    static String randomCode() {
        String chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) sb.append(chars.charAt(rnd.nextInt(chars.length())));
        return sb.toString();
    }

    static String[] error(int code, String message) {
        return new String[] {"400", "{\"errorcode\":" + code + ",\"errormessage\":\"" + jsonText(message) + "\"}"};
    }

    static String jsonText(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
