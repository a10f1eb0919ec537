// Stand-in backend (test class path only): one HTTP request of the app, with its parameters
// gathered from the query string and from a form, multipart or JSON body, as HttpTask and
// UploadTask send them.
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Req {
    final String method;
    /** Path without the leading "/" and the query, percent-decoded; {@link #path} is lower case. */
    final String rawPath;
    final String path;
    final Map<String, String> headers;
    final JSONObject p = new JSONObject();
    byte[] fileData;
    String fileName;

    /** target is the request line's target, its bytes kept as ISO-8859-1 characters. */
    Req(String method, String target, Map<String, String> headers, byte[] body) {
        this.method = method;
        this.headers = headers;
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        if (path.regionMatches(true, 0, "http://", 0, 7)) {
            int s = path.indexOf('/', 7);
            path = s < 0 ? "" : path.substring(s);
        }
        path = decode(path, false);
        while (path.startsWith("/")) path = path.substring(1);
        rawPath = path;
        this.path = path.toLowerCase(Locale.ROOT);
        if (q >= 0) form(target.substring(q + 1));
        if (body.length == 0) return;
        String ct = header("content-type");
        if (ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            multipart(ct, body);
        } else {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) json(text);
            else form(new String(body, StandardCharsets.ISO_8859_1));
        }
    }

    String header(String name) {
        String v = headers.get(name);
        return v == null ? "" : v;
    }

    boolean has(String k) {
        return p.containsKey(k);
    }

    String s(String k) {
        Object v = p.get(k);
        return v == null ? "" : v.toString();
    }

    double d(String k) {
        return num(p.get(k));
    }

    long l(String k) {
        return (long) d(k);
    }

    int i(String k) {
        return (int) d(k);
    }

    /** A comma list of ids, e.g. exclude_ids "0,12,15," (empty parts and garbage are skipped). */
    Set<Long> ids(String k) {
        return idSet(s(k));
    }

    static Set<Long> idSet(String text) {
        Set<Long> ids = new LinkedHashSet<>();
        if (text == null) return ids;
        for (String part : text.split("[,\\s]+")) {
            double v = num(part);
            if (v != 0 || part.trim().equals("0")) ids.add((long) v);
        }
        return ids;
    }

    static double num(Object v) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
        if (v == null) return 0;
        try {
            return Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** key=value pairs joined by "&"; a whole query or body of raw JSON text is read as JSON. */
    private void form(String latin1) {
        String whole = decode(latin1, false).trim();
        if (whole.startsWith("{")) {
            json(whole);
            return;
        }
        for (String pair : latin1.split("&")) {
            if (pair.isEmpty()) continue;
            int e = pair.indexOf('=');
            String key = decode(e < 0 ? pair : pair.substring(0, e), true);
            p.put(key, e < 0 ? "" : decode(pair.substring(e + 1), true));
        }
    }

    private void json(String text) {
        try {
            JSONObject o = JSON.parseObject(text);
            if (o != null) p.putAll(o);
        } catch (RuntimeException e) {
            System.err.println("stub backend: not JSON: " + text);
        }
    }

    /** Percent-decodes text whose characters are bytes; raw UTF-8 bytes and stray "%" stay. */
    static String decode(String latin1, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < latin1.length(); i++) {
            char c = latin1.charAt(i);
            if (c == '%' && i + 2 < latin1.length() && Character.digit(latin1.charAt(i + 1), 16) >= 0 && Character.digit(latin1.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(latin1.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+' && plusIsSpace) {
                out.write(' ');
            } else if (c < 256) {
                out.write(c);
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    /** multipart/form-data: text parts become parameters, the file part fileData/fileName. */
    private void multipart(String contentType, byte[] body) {
        int b = contentType.toLowerCase(Locale.ROOT).indexOf("boundary=");
        if (b < 0) return;
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataStart = headEnd + 4;
            int end = indexOf(body, next, dataStart);
            int dataEnd = end < 0 ? body.length : end;
            Matcher n = NAME.matcher(head);
            Matcher f = FILENAME.matcher(head);
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
            if (f.find()) {
                fileData = data;
                fileName = f.group(1);
            } else if (n.find()) {
                p.put(n.group(1), new String(data, StandardCharsets.UTF_8).trim());
            }
            pos = end < 0 ? -1 : end + 2;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
