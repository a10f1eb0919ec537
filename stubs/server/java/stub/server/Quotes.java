// Stand-in backend (test class path only): the futures quotes host. It answers "list=<codes>" with
// one GB2312 line per code, `var hq_str_<code>="...";`, in the two field layouts FutureFragment
// parses (exchange contracts such as RB0/RB2506, global "hf_" codes). Prices start at the seed's
// values and move a little on every request.
package stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

final class Quotes {
    /** Per code: open, high, low, previous close, latest, previous settle, open interest, volume. */
    private final Map<String, double[]> state = new HashMap<>();
    private final JSONObject seed;
    private final Random random = new Random(7);

    Quotes(JSONObject seed) {
        this.seed = seed;
    }

    synchronized byte[] answer(String codes) {
        StringBuilder out = new StringBuilder();
        Date now = new Date();
        for (String code : codes.split(",")) {
            code = code.trim();
            if (code.isEmpty()) continue;
            out.append("var hq_str_").append(code).append("=\"").append(line(code, now)).append("\";\n");
        }
        return out.toString().getBytes(Charset.forName("GB2312"));
    }

    private String line(String code, Date now) {
        boolean global = code.startsWith("hf_");
        String label = global ? code : code.replaceAll("\\d+$", "");
        String month = code.substring(label.length());
        JSONArray info = seed.getJSONArray(label);
        if (info == null || (!global && month.isEmpty())) return "";
        double[] q = state.get(code);
        if (q == null) {
            double base = info.getDoubleValue(1) * (1 + (month.equals("0") || global ? 0 : (Integer.parseInt(month) % 100) * 0.002));
            double open = round(base * (1 + (random.nextDouble() - 0.5) * 0.01), base);
            q = new double[]{open, open, open, round(base, base), open, round(base, base), 20000 + random.nextInt(200000), random.nextInt(50000)};
            state.put(code, q);
        }
        double latest = round(q[4] * (1 + random.nextGaussian() * 0.002), q[4]);
        q[4] = latest;
        q[1] = Math.max(q[1], latest);
        q[2] = Math.min(q[2], latest);
        q[6] = Math.max(0, q[6] + random.nextInt(41) - 20);
        q[7] += 1 + random.nextInt(50);
        double tick = tick(latest);
        int bidVolume = 1 + random.nextInt(300);
        int askVolume = 1 + random.nextInt(300);
        String name = info.getString(0);
        if (global) {
            return join(n(latest), n((latest - q[3]) / q[3] * 100), n(latest - tick), n(latest + tick), n(q[1]), n(q[2]),
                    new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(now), n(q[3]), n(q[0]), Long.toString((long) q[6]),
                    Integer.toString(bidVolume), Integer.toString(askVolume), new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(now), name);
        }
        return join(name + (month.equals("0") ? "连续" : month), new SimpleDateFormat("HHmmss", Locale.ROOT).format(now), n(q[0]), n(q[1]), n(q[2]),
                n(q[3]), n(latest - tick), n(latest + tick), n(latest), n(round((q[1] + q[2] + latest) / 3, latest)), n(q[5]),
                Integer.toString(bidVolume), Integer.toString(askVolume), Long.toString((long) q[6]), Long.toString((long) q[7]),
                info.getString(2), label, new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(now));
    }

    private static double tick(double price) {
        return price >= 1000 ? 1 : price >= 10 ? 0.1 : price >= 1 ? 0.01 : 0.0001;
    }

    private static double round(double v, double scale) {
        double t = tick(scale);
        return Math.round(v / t) * t;
    }

    private static String n(double v) {
        return String.format(Locale.ROOT, "%.4f", v).replaceAll("0+$", "").replaceAll("\\.$", ".0");
    }

    private static String join(String... fields) {
        return String.join(",", fields);
    }
}
