/*
 * Stand-in for the relay server that com.zalvoza.app.Relay talks to (the real server is outside the app and not in
 * this repository), written from Relay.kt's side of the protocol. Every connection starts with one line of JSON:
 *   {"a":"reg","id":ID,"k":KEY}   the control line of device ID. KEY = HMAC-SHA256(secret, ID) in lower-case hex,
 *                                 checked when a secret is set; a wrong KEY gets {"a":"err","msg":..} and the line
 *                                 closes. Later the relay sends {"a":"dial","tok":TOK} on it, and answers
 *                                 {"a":"ping"} with {"a":"pong"}.
 *   {"a":"want","id":ID,"k":KEY}  a dialer asks for device ID (KEY as above). The relay sends dial with a new token
 *                                 on ID's control line and waits for that device's data connection, then answers
 *                                 {"a":"ok"} and pipes the two sockets together; otherwise {"a":"err","msg":..}.
 *   {"a":"data","tok":TOK}        the device's data connection for the dial with that token.
 * Start: java stubs/RelayServer.java <port> [secret]   (port 0 picks a free one). It listens on 127.0.0.1 only and
 * prints "listening <port>", then "reg <id>" / "end <id>" as control lines come and go.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RelayServer {
    static final String WRONG_KEY = "\u5bc6\u94a5\u4e0d\u5bf9";        // wrong key
    static final String OFFLINE = "\u5bf9\u65b9\u4e0d\u5728\u7ebf";     // that device is not online
    static final String NO_ANSWER = "\u5bf9\u65b9\u6ca1\u6709\u63a5\u901a"; // the device did not connect back
    static final String UNKNOWN = "\u672a\u77e5\u8bf7\u6c42";          // unknown request
    static final long WAIT_MS = 20000;   // how long a want waits for the device's data connection

    static String secret = "";
    static final Map<String, Ctl> devices = new ConcurrentHashMap<>();
    static final Map<String, CompletableFuture<Socket>> waiting = new ConcurrentHashMap<>();
    static final SecureRandom rnd = new SecureRandom();

    /** A registered device's control line; writes from several threads go one at a time. */
    static final class Ctl {
        final Socket s;
        Ctl(Socket s) { this.s = s; }
        synchronized void send(String... kv) throws IOException { write(s, kv); }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) { System.err.println("usage: java stubs/RelayServer.java <port> [secret]"); System.exit(2); }
        if (args.length > 1) secret = args[1];
        ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        log("listening " + ss.getLocalPort());
        while (true) {
            Socket s = ss.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    static void serve(Socket s) {
        try {
            s.setTcpNoDelay(true);
            String line = readLine(s.getInputStream());
            Map<String, String> m = line == null ? null : parse(line);
            String a = m == null ? "" : m.getOrDefault("a", "");
            if (a.equals("reg")) reg(s, m.getOrDefault("id", ""), m.getOrDefault("k", ""));
            else if (a.equals("want")) want(s, m.getOrDefault("id", ""), m.getOrDefault("k", ""));
            else if (a.equals("data")) data(s, m.getOrDefault("tok", ""));
            else refuse(s, UNKNOWN);
        } catch (Exception e) { close(s); }
    }

    static void reg(Socket s, String id, String k) throws IOException {
        if (id.isEmpty() || !keyOk(id, k)) { refuse(s, WRONG_KEY); return; }
        Ctl c = new Ctl(s);
        Ctl old = devices.put(id, c);
        if (old != null) close(old.s);
        log("reg " + id);
        try {
            InputStream in = s.getInputStream();
            String line;
            while ((line = readLine(in)) != null) {
                Map<String, String> m = parse(line);
                if (m != null && "ping".equals(m.get("a"))) c.send("a", "pong");
            }
        } finally {
            devices.remove(id, c);
            close(s);
            log("end " + id);
        }
    }

    static void want(Socket s, String id, String k) throws Exception {
        if (!keyOk(id, k)) { refuse(s, WRONG_KEY); return; }
        Ctl c = devices.get(id);
        if (c == null) { refuse(s, OFFLINE); return; }
        byte[] t = new byte[16];
        rnd.nextBytes(t);
        String tok = hex(t);
        CompletableFuture<Socket> f = new CompletableFuture<>();
        waiting.put(tok, f);
        Socket d;
        try {
            try { c.send("a", "dial", "tok", tok); } catch (IOException e) { refuse(s, OFFLINE); return; }
            try { d = f.get(WAIT_MS, TimeUnit.MILLISECONDS); } catch (Exception e) { refuse(s, NO_ANSWER); return; }
        } finally { waiting.remove(tok); }
        try { write(s, "a", "ok"); } catch (IOException e) { close(d); throw e; }
        pipe(s, d); pipe(d, s);
    }

    static void data(Socket s, String tok) {
        CompletableFuture<Socket> f = waiting.remove(tok);
        if (f == null || !f.complete(s)) close(s);
    }

    static boolean keyOk(String id, String k) throws IOException {
        if (secret.isEmpty()) return true;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String want = hex(mac.doFinal(id.getBytes(StandardCharsets.UTF_8)));
            return MessageDigest.isEqual(want.getBytes(StandardCharsets.UTF_8), k.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { throw new IOException(e); }
    }

    /** Copies from a to b until either ends, then closes both. */
    static void pipe(Socket a, Socket b) {
        new Thread(() -> {
            byte[] buf = new byte[65536];
            try {
                InputStream in = a.getInputStream();
                OutputStream out = b.getOutputStream();
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            } catch (IOException ignored) {
            } finally { close(a); close(b); }
        }).start();
    }

    static void refuse(Socket s, String msg) {
        try { write(s, "a", "err", "msg", msg); } catch (IOException ignored) {}
        close(s);
    }

    /** Writes one JSON line of string pairs; every character outside printable ASCII is written as \\uXXXX. */
    static void write(Socket s, String... kv) throws IOException {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i++) {
            b.append(i % 2 == 0 ? (i == 0 ? "\"" : ",\"") : ":\"");
            for (char ch : kv[i].toCharArray()) {
                if (ch < 32 || ch > 126 || ch == '"' || ch == '\\') b.append(String.format("\\u%04x", (int) ch));
                else b.append(ch);
            }
            b.append('"');
        }
        OutputStream out = s.getOutputStream();
        out.write(b.append("}\n").toString().getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** One line, read a byte at a time so that nothing after it is taken from the socket; null at the end of the
     *  stream or past 4096 bytes. */
    static String readLine(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0; ) {
            if (c == '\n') return b.toString(StandardCharsets.UTF_8);
            b.write(c);
            if (b.size() > 4096) return null;
        }
        return null;
    }

    /** A flat JSON object's members (strings as text, other values as written); null when it is not one. */
    static Map<String, String> parse(String t) {
        Map<String, String> m = new HashMap<>();
        int[] p = {skip(t, 0)};
        if (p[0] >= t.length() || t.charAt(p[0]) != '{') return null;
        p[0] = skip(t, p[0] + 1);
        if (p[0] < t.length() && t.charAt(p[0]) == '}') return m;
        while (p[0] < t.length()) {
            String key = str(t, p);
            if (key == null) return null;
            p[0] = skip(t, p[0]);
            if (p[0] >= t.length() || t.charAt(p[0]) != ':') return null;
            p[0] = skip(t, p[0] + 1);
            String val;
            if (p[0] < t.length() && t.charAt(p[0]) == '"') val = str(t, p);
            else {
                int e = p[0];
                while (e < t.length() && ",}".indexOf(t.charAt(e)) < 0) e++;
                val = t.substring(p[0], e).trim(); p[0] = e;
            }
            if (val == null) return null;
            m.put(key, val);
            p[0] = skip(t, p[0]);
            if (p[0] >= t.length()) return null;
            if (t.charAt(p[0]) == '}') return m;
            if (t.charAt(p[0]) != ',') return null;
            p[0] = skip(t, p[0] + 1);
        }
        return null;
    }

    static int skip(String t, int i) { while (i < t.length() && Character.isWhitespace(t.charAt(i))) i++; return i; }

    /** The JSON string at p[0] (which must be a quote), with its escapes; p[0] moves past it. */
    static String str(String t, int[] p) {
        int i = p[0];
        if (i >= t.length() || t.charAt(i) != '"') return null;
        StringBuilder b = new StringBuilder();
        for (i++; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '"') { p[0] = i + 1; return b.toString(); }
            if (c != '\\') { b.append(c); continue; }
            if (++i >= t.length()) return null;
            char e = t.charAt(i);
            if (e == 'u') {
                if (i + 4 >= t.length()) return null;
                try { b.append((char) Integer.parseInt(t.substring(i + 1, i + 5), 16)); } catch (NumberFormatException x) { return null; }
                i += 4;
            } else {
                int k = "\"\\/bfnrt".indexOf(e);
                if (k < 0) return null;
                b.append("\"\\/\b\f\n\r\t".charAt(k));
            }
        }
        return null;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    static synchronized void log(String s) { System.out.println(s); System.out.flush(); }

    static void close(Socket s) { try { s.close(); } catch (IOException ignored) {} }
}
