// Stand-in backend (test class path only): a small HTTP server on a free loopback port that
// replaces the app's own server (API "api/...", member-centre calls and web pages on the same
// base, files), the futures quotes host ("quotes/list=<codes>") and WeChat's sign-in API
// ("sns/..."). It keeps its state in memory, seeded at start from stubs/server/seed.json (areas
// from the app's src/main/res/raw/area.db). It is not the real service.
package stub.server;

import com.alibaba.fastjson.JSON;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubBackend {
    private final ServerSocket server;
    private final ExecutorService pool;
    private final Store store;
    private final Api api;
    private final Quotes quotes;
    private volatile boolean running = true;

    /** Starts on a free loopback port (127.0.0.1), seeded from stubs/server/seed.json. */
    public static StubBackend start() {
        try {
            return new StubBackend(findSeed());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException { System.out.println(start().baseUrl()); Thread.currentThread().join(); }

    private StubBackend(File seed) throws IOException {
        String text = new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8);
        store = new Store(JSON.parseObject(text), find("src/main/res/raw/area.db"));
        api = new Api(store);
        quotes = new Quotes(store.seed.getJSONObject("futures"));
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend-request");
            t.setDaemon(true);
            return t;
        });
        Thread accept = new Thread(this::acceptLoop, "stub-backend");
        accept.setDaemon(true);
        accept.start();
    }

    /** "http://127.0.0.1:&lt;port&gt;/": API, member centre, files and quotes ("quotes/"). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    /**
     * Read access for tests: the stored rows of one table as a JSON array, as the server keeps
     * them. Tables: members, leads, products, bulletins, articles, comments, rates, chats,
     * sys_messages, actions, collects, relations, orders, attachments, files, logins.
     */
    public String state(String table) {
        synchronized (store) {
            return JSON.toJSONString(store.table(table));
        }
    }

    /** Test hook for the billing stand-in: marks an order paid (the server never does). */
    public boolean markOrderPaid(long orderId) {
        synchronized (store) {
            return store.markOrderPaid(orderId);
        }
    }

    private static File findSeed() {
        String prop = System.getProperty("stub.seed");
        if (prop != null) return new File(prop);
        return find("stubs/server/seed.json");
    }

    /** A project file, looked for from the working directory upwards. */
    private static File find(String path) {
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, path);
            if (f.isFile()) return f;
        }
        throw new IllegalStateException(path + " not found from " + System.getProperty("user.dir"));
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket s = server.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    /** One request per connection ("Connection: close"); the request line may hold raw spaces and UTF-8. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            int a = line.indexOf(' ');
            int b = line.lastIndexOf(' ');
            if (a < 0) return;
            String method = line.substring(0, a);
            String target = b > a && line.startsWith("HTTP/", b + 1) ? line.substring(a + 1, b) : line.substring(a + 1);
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int k = h.indexOf(':');
                if (k > 0) headers.put(h.substring(0, k).trim().toLowerCase(Locale.ROOT), h.substring(k + 1).trim());
            }
            byte[] body = readBody(in, headers);
            Res res;
            try {
                res = handle(new Req(method, target, headers, body));
            } catch (RuntimeException e) {
                e.printStackTrace();
                res = Res.json("{\"result\":0}");
            }
            OutputStream out = s.getOutputStream();
            StringBuilder head = new StringBuilder();
            head.append("HTTP/1.1 ").append(res.status).append(res.status == 206 ? " Partial Content" : " OK").append("\r\n");
            head.append("Content-Type: ").append(res.type).append("\r\n");
            head.append("Content-Length: ").append(res.body.length).append("\r\n");
            for (Map.Entry<String, String> e : res.headers.entrySet()) head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!method.equalsIgnoreCase("HEAD")) out.write(res.body);
            out.flush();
        } catch (IOException ignored) {
        }
    }

    /** The member centre's privacy page (web base + "privacy.html"), opened from the registration form. */
    private static final String PRIVACY = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Privacy policy</title></head>"
            + "<body><h1>Privacy policy</h1><p>This stand-in server keeps the mobile number, name and password given at"
            + " registration, and what a member publishes, in memory only, for as long as it runs.</p></body></html>";

    /** The web server's video player page (web base + "video/player.html?vid="), opened by JSVideoPlayerActivity. */
    private static byte[] player(String vid) {
        String v = vid.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>Video " + v
                + "</title></head><body style=\"margin:0;background:#000;color:#fff\"><video id=\"player\" data-vid=\"" + v
                + "\" controls autoplay playsinline style=\"width:100%\"></video><p>" + v + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private Res handle(Req r) {
        if (r.path.startsWith("quotes/")) {
            int i = r.rawPath.toLowerCase(Locale.ROOT).indexOf("list=");
            String codes = i >= 0 ? r.rawPath.substring(i + 5) : r.s("list");
            return new Res("application/javascript; charset=GBK", quotes.answer(codes));
        }
        if (r.path.equals("privacy.html")) return new Res("text/html; charset=utf-8", PRIVACY.getBytes(StandardCharsets.UTF_8));
        if (r.path.equals("video/player.html")) return new Res("text/html; charset=utf-8", player(r.s("vid")));
        synchronized (store) {
            if (r.path.startsWith("api/uploadfile/")) return api.file(r);
            Object out = api.call(r);
            return Res.json(out instanceof String ? (String) out : JSON.toJSONString(out));
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') line.write(c);
        if (c < 0 && line.size() == 0) return null;
        String s = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (String size = readLine(in); size != null; size = readLine(in)) {
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) break;
                copy(in, body, n);
                readLine(in);
            }
        } else if (headers.containsKey("content-length")) {
            copy(in, body, Long.parseLong(headers.get("content-length")));
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, long n) throws IOException {
        byte[] buf = new byte[8192];
        while (n > 0) {
            int k = in.read(buf, 0, (int) Math.min(buf.length, n));
            if (k < 0) break;
            out.write(buf, 0, k);
            n -= k;
        }
    }

    /** One answer: status 200 (206 only for a ranged media read), a content type and the bytes. */
    static final class Res {
        int status = 200;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Res(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }

        static Res json(String text) {
            return new Res("application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
