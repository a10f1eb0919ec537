// Stand-in backend (test class path only): the server's state in memory, loaded from
// stubs/server/seed.json and the app's area table (src/main/res/raw/area.db), and the JSON
// views the app reads (trade leads, products, bulletins, market info, comments, rates, member
// profiles, class nodes). Callers hold the store's lock.
package stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.sqlite.JDBC;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

final class Store {
    static final String[] LEAD_TYPES = {"", "出售", "求购", "转让"};
    static final String[] DELIVER_MODES = {"", "自提", "送货"};
    static final String[] TRANSPORT_MODES = {"", "车运", "船运", "其它"};

    final JSONObject seed;
    final long startMillis = System.currentTimeMillis();
    final Map<Long, JSONObject> members = new LinkedHashMap<>();
    final Map<Long, JSONObject> areas = new HashMap<>();
    final Tree trade = new Tree();
    final Tree market = new Tree();
    final List<JSONObject> leads = new ArrayList<>();
    final List<JSONObject> products = new ArrayList<>();
    final List<JSONObject> bulletins = new ArrayList<>();
    final List<JSONObject> articles = new ArrayList<>();
    final List<JSONObject> comments = new ArrayList<>();
    final List<JSONObject> rates = new ArrayList<>();
    final List<JSONObject> chats = new ArrayList<>();
    final List<JSONObject> sysMessages = new ArrayList<>();
    final List<JSONObject> actions = new ArrayList<>();
    final List<JSONObject> relations = new ArrayList<>();
    final List<JSONObject> orders = new ArrayList<>();
    final List<JSONObject> ads = new ArrayList<>();
    final List<JSONObject> salesmen = new ArrayList<>();
    final List<JSONObject> indexCategories = new ArrayList<>();
    final Map<Long, List<JSONObject>> indexPoints = new HashMap<>();
    final List<JSONObject> attachments = new ArrayList<>();
    final Map<Long, FileRec> files = new LinkedHashMap<>();
    /** Collected items "member:type:detail" to the date, oldest first. */
    final Map<String, String> collects = new LinkedHashMap<>();
    final Set<Long> logins = new LinkedHashSet<>();
    final JSONObject units;
    long nextFileId = 1000;

    static final class FileRec {
        long id;
        String name = "";
        int type = 1;
        long size;
        byte[] data;
        long attachmentId;
        long owner;
    }

    Store(JSONObject seed, File areaDb) {
        this.seed = seed;
        try (Connection db = new JDBC().connect("jdbc:sqlite:" + areaDb, new Properties());
             ResultSet a = db.createStatement().executeQuery("SELECT id, name, parent_id FROM Area")) {
            while (a.next()) {
                JSONObject area = new JSONObject();
                area.put("id", a.getLong(1));
                area.put("name", a.getString(2));
                area.put("parent", a.getLong(3));
                areas.put(a.getLong(1), area);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        trade.load(seed.getJSONArray("trade_classes"), this);
        market.load(seed.getJSONArray("market_classes"), this);
        units = seed.getJSONObject("units");
        for (JSONObject m : objects("members")) {
            JSONObject row = new JSONObject(m);
            row.remove("days_ago");
            row.put("create_date", ago(m.getDoubleValue("days_ago")));
            row.put("portrait_file_id", newFile("portrait.png", 1, m.getLongValue("id")).id);
            setArea(row, m.getLongValue("area_id"), null);
            for (String k : Api.MEMBER_FIELDS) defaults(row, k, "");
            defaults(row, "mobile_no", "", "pushcls_ids", "", "cur_location", "", "cur_address", "", "third_parties", new JSONArray());
            members.put(m.getLongValue("id"), row);
        }
        for (Object o : seed.getJSONArray("relations")) {
            JSONArray a = (JSONArray) o;
            relations.add(relation(a.getLongValue(0), a.getLongValue(1)));
        }
        for (JSONObject l : objects("leads")) {
            JSONObject row = copy(l, "medias", "days_ago");
            row.put("create_date", ago(l.getDoubleValue("days_ago")));
            JSONObject owner = member(row.getLongValue("member_id"));
            defaults(row, "price_unit", 15, "weight_unit", 15, "deliver_mode", 1, "transport_mode", 1);
            row.put("price_unit_name", unitName(row.getLongValue("price_unit")));
            row.put("weight_unit_name", unitName(row.getLongValue("weight_unit")));
            if (!row.containsKey("link_phone")) row.put("link_phone", owner.getString("mobile_no"));
            if (!row.containsKey("longitude")) {
                row.put("longitude", owner.getDoubleValue("longitude"));
                row.put("latitude", owner.getDoubleValue("latitude"));
            }
            setArea(row, row.getLongValue("area_id"), null);
            leads.add(row);
            seedMedias(l, 2, row);
        }
        for (JSONObject p : objects("products")) {
            JSONObject row = copy(p, "medias", "days_ago");
            row.put("create_date", ago(p.getDoubleValue("days_ago")));
            row.put("create_by", row.getLongValue("member_id"));
            defaults(row, "unit", 15);
            row.put("unit_name", unitName(row.getLongValue("unit")));
            products.add(row);
            seedMedias(p, 6, row);
        }
        for (JSONObject b : objects("bulletins")) {
            JSONObject row = copy(b, "medias", "days_ago");
            row.put("create_date", ago(b.getDoubleValue("days_ago")));
            row.put("create_by", row.getLongValue("member_id"));
            bulletins.add(row);
            seedMedias(b, 3, row);
        }
        for (JSONObject a : objects("articles")) {
            JSONObject row = copy(a, "medias", "days_ago", "curve");
            String date = ago(a.getDoubleValue("days_ago"));
            row.put("create_date", date);
            JSONArray curve = new JSONArray();
            JSONArray prices = a.getJSONArray("curve");
            for (int i = 0; prices != null && i < prices.size(); i++) {
                JSONObject point = new JSONObject();
                point.put("date", day(date, i - prices.size() + 1));
                point.put("price", prices.getDoubleValue(i));
                curve.add(point);
            }
            row.put("curve", curve);
            if (!row.containsKey("sheet")) row.put("sheet", new JSONArray());
            articles.add(row);
            seedMedias(a, 4, row);
        }
        for (JSONObject c : objects("comments")) {
            JSONObject row = copy(c, "days_ago");
            row.put("create_date", ago(c.getDoubleValue("days_ago")));
            comments.add(row);
        }
        for (JSONObject r : objects("rates")) {
            JSONObject row = copy(r, "days_ago");
            row.put("create_date", ago(r.getDoubleValue("days_ago")));
            row.put("create_by", row.getLongValue("member_id"));
            rates.add(row);
        }
        for (Object o : seed.getJSONArray("chats")) {
            JSONArray a = (JSONArray) o;
            chats.add(chat(chats.size() + 1, a.getLongValue(0), a.getLongValue(1), a.getString(2), ago(a.getDoubleValue(3))));
        }
        chats.sort((x, y) -> x.getString("send_time").compareTo(y.getString("send_time")));
        for (JSONObject m : objects("sys_messages")) {
            JSONObject row = copy(m, "days_ago");
            row.put("id", sysMessages.size() + 1);
            row.put("send_time", ago(m.getDoubleValue("days_ago")));
            sysMessages.add(row);
        }
        for (JSONObject a : objects("actions")) {
            JSONObject row = copy(a, "days_ago");
            row.put("create_date", ago(a.getDoubleValue("days_ago")));
            Tree tree = row.getIntValue("type") == 1 ? market : trade;
            defaults(row, "keyword", "", "category_id", 0, "detail_id", 0, "result_count", 0, "shop_member_id", 0, "category_name", "",
                    "full_category_ids", tree.ids(row.getLongValue("category_id")), "full_category_name", tree.names(row.getLongValue("category_id")));
            addAction(row);
        }
        for (JSONObject o : objects("orders")) {
            JSONObject row = order(nextId(orders), o.getLongValue("member_id"), o.getString("purchase_categories"), o.getIntValue("vip_level"),
                    ago(o.getDoubleValue("days_ago")));
            row.put("order_status", o.getIntValue("order_status"));
            orders.add(row);
        }
        for (JSONObject a : objects("ads")) {
            JSONObject row = new JSONObject(a);
            row.put("adv_file_id", newFile("adv.png", 1, 0).id);
            ads.add(row);
        }
        salesmen.addAll(objects("salesmen"));
        for (JSONObject c : objects("index_categories")) {
            indexCategories.add(c);
            List<JSONObject> points = new ArrayList<>();
            Random rnd = new Random(c.getLongValue("id"));
            double price = c.getDoubleValue("price");
            int days = c.getIntValue("days");
            for (int i = 0; i < days; i++) {
                JSONObject point = new JSONObject();
                point.put("id", c.getLongValue("id") * 100000 + i + 1);
                point.put("day", day(ago(0), i - days + 1));
                point.put("price", Math.round(price * 100) / 100.0);
                points.add(point);
                price = price * (1 + (rnd.nextDouble() - 0.49) * 0.02);
            }
            Collections.reverse(points);
            indexPoints.put(c.getLongValue("id"), points);
        }
    }

    private List<JSONObject> objects(String key) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray a = seed.getJSONArray(key);
        for (int i = 0; a != null && i < a.size(); i++) list.add(a.getJSONObject(i));
        return list;
    }

    private static JSONObject copy(JSONObject o, String... drop) {
        JSONObject c = new JSONObject(new HashMap<>(o));
        for (String k : drop) c.remove(k);
        return c;
    }

    private static void defaults(JSONObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) if (!o.containsKey((String) kv[i])) o.put((String) kv[i], kv[i + 1]);
    }

    /** Seed "medias": a list of media types (1 image, 2 video, 3 audio), each a new file and attachment. */
    private void seedMedias(JSONObject seedRow, int relatedType, JSONObject row) {
        JSONArray types = seedRow.getJSONArray("medias");
        for (int i = 0; types != null && i < types.size(); i++) {
            // {type, video_type, url}: a video held outside, played by id on the web player page
            JSONObject outside = types.get(i) instanceof JSONObject ? types.getJSONObject(i) : null;
            int type = outside != null ? outside.getIntValue("type") : types.getIntValue(i);
            FileRec f = newFile(type == 1 ? "image.png" : type == 2 ? "video.mp4" : "audio.mp3", type, row.getLongValue("member_id"));
            JSONObject att = attachment(f, relatedType, row.getLongValue("id"), type == 1 ? 0 : 15, row.getString("create_date"));
            att.put("seq_no", i + 1);
            if (outside != null) {
                att.put("video_type", outside.getIntValue("video_type"));
                att.put("url", outside.getString("url"));
            }
        }
    }

    FileRec newFile(String name, int type, long owner) {
        FileRec f = new FileRec();
        f.id = nextFileId++;
        f.name = name == null ? "" : name;
        f.type = type;
        f.owner = owner;
        files.put(f.id, f);
        return f;
    }

    static String mediaUrl(FileRec f) {
        return (f.type == 1 ? "api/UploadFile/GetOriginalImage?f=" : "api/UploadFile/GetFile?f=") + f.id;
    }

    JSONObject attachment(FileRec f, int relatedType, long relatedId, int duration, String date) {
        JSONObject a = new JSONObject();
        a.put("id", nextId(attachments));
        a.put("related_type", relatedType);
        a.put("related_id", relatedId);
        a.put("type", f.type);
        a.put("seq_no", 0);
        a.put("file_id", f.id);
        a.put("url", mediaUrl(f));
        a.put("video_type", 1);
        a.put("player_duration", duration);
        a.put("ori_width", 0);
        a.put("ori_height", 0);
        a.put("create_by", f.owner);
        a.put("create_date", date);
        a.put("update_by", f.owner);
        a.put("update_date", date);
        a.put("update_time", 0);
        attachments.add(a);
        f.attachmentId = a.getLongValue("id");
        return a;
    }

    /** Links uploaded attachments ("77,78") to a new entity, numbering them in that order. */
    void link(String attachmentIds, int relatedType, long relatedId) {
        int seq = medias(relatedType, relatedId).size();
        for (long id : Req.idSet(attachmentIds)) {
            JSONObject a = find(attachments, id);
            if (a == null) continue;
            a.put("related_type", relatedType);
            a.put("related_id", relatedId);
            a.put("seq_no", ++seq);
        }
    }

    JSONArray medias(int relatedType, long relatedId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : attachments) {
            if (a.getIntValue("related_type") == relatedType && a.getLongValue("related_id") == relatedId) list.add(a);
        }
        list.sort((x, y) -> x.getIntValue("seq_no") != y.getIntValue("seq_no")
                ? Integer.compare(x.getIntValue("seq_no"), y.getIntValue("seq_no")) : Long.compare(x.getLongValue("id"), y.getLongValue("id")));
        JSONArray out = new JSONArray();
        for (JSONObject a : list) out.add(new JSONObject(new HashMap<>(a)));
        return out;
    }

    // ---- time, ids, lookups ----

    static String fmt(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(millis));
    }

    String now() {
        return fmt(System.currentTimeMillis());
    }

    String ago(double days) {
        return fmt(startMillis - (long) (days * 86400000L));
    }

    /** The day (yyyy-MM-dd) of a timestamp shifted by a number of days. */
    static String day(String timestamp, int shift) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            return f.format(new Date(f.parse(timestamp.substring(0, 10)).getTime() + shift * 86400000L + 3600000L));
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(timestamp);
        }
    }

    static long nextId(List<JSONObject> rows) {
        long max = 0;
        for (JSONObject r : rows) max = Math.max(max, r.getLongValue("id"));
        return max + 1;
    }

    static JSONObject find(List<JSONObject> rows, long id) {
        for (JSONObject r : rows) if (r.getLongValue("id") == id) return r;
        return null;
    }

    JSONObject member(long id) {
        JSONObject m = members.get(id);
        return m == null ? new JSONObject() : m;
    }

    String unitName(long id) {
        for (String type : units.keySet()) {
            for (Object o : units.getJSONArray(type)) {
                JSONArray u = (JSONArray) o;
                if (u.getLongValue(0) == id) return u.getString(1);
            }
        }
        return "";
    }

    /** Sets area_id, area_name and the full_area_* chain (same number of parts) from the area table. */
    void setArea(JSONObject row, long areaId, String areaName) {
        List<JSONObject> chain = new ArrayList<>();
        for (JSONObject a = areas.get(areaId); a != null && chain.size() < 5; a = areas.get(a.getLongValue("parent"))) chain.add(0, a);
        StringBuilder ids = new StringBuilder();
        StringBuilder names = new StringBuilder();
        for (JSONObject a : chain) {
            ids.append(ids.length() > 0 ? "," : "").append(a.getLongValue("id"));
            names.append(names.length() > 0 ? "," : "").append(a.getString("name"));
        }
        if (chain.isEmpty() && areaId > 0) {
            ids.append(areaId);
            names.append(areaName == null ? "" : areaName);
        }
        row.put("area_id", areaId);
        row.put("area_name", chain.isEmpty() ? (areaName == null ? "" : areaName) : chain.get(chain.size() - 1).getString("name"));
        row.put("full_area_ids", ids.toString());
        row.put("full_area_name", names.toString());
    }

    static JSONObject relation(long follower, long idol) {
        JSONObject r = new JSONObject();
        r.put("follower_id", follower);
        r.put("idol_id", idol);
        return r;
    }

    boolean follows(long follower, long idol) {
        for (JSONObject r : relations) if (r.getLongValue("follower_id") == follower && r.getLongValue("idol_id") == idol) return true;
        return false;
    }

    static JSONObject chat(long id, long from, long to, String text, String time) {
        JSONObject c = new JSONObject();
        c.put("id", id);
        c.put("sender", from);
        c.put("receiver", to);
        c.put("message", text);
        c.put("send_time", time);
        return c;
    }

    /** Records a member action; action 2 toggles the collect record. Returns 1. */
    int addAction(JSONObject a) {
        a.put("id", nextId(actions));
        actions.add(a);
        if (a.getIntValue("action") == 2) {
            String key = a.getLongValue("member_id") + ":" + a.getIntValue("type") + ":" + a.getLongValue("detail_id");
            if (collects.remove(key) == null) collects.put(key, a.getString("create_date"));
        }
        return 1;
    }

    boolean collected(long member, int type, long detail) {
        return member > 0 && collects.containsKey(member + ":" + type + ":" + detail);
    }

    // ---- orders and paid classes ----

    JSONObject order(long id, long member, String categories, int vipLevel, String date) {
        int months = vipLevel == 2 ? 3 : vipLevel == 3 ? 6 : vipLevel == 4 ? 12 : 1;
        StringBuilder names = new StringBuilder();
        StringBuilder ids = new StringBuilder();
        double fee = 0;
        for (long c : Req.idSet(categories)) {
            Node n = market.get(c);
            if (n == null) continue;
            ids.append(ids.length() > 0 ? "," : "").append(c);
            names.append(names.length() > 0 ? "," : "").append(n.text);
            fee += n.price * months;
        }
        long start = parse(date);
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("order_no", date.substring(0, 10).replace("-", "") + String.format(Locale.ROOT, "%06d", id));
        o.put("member_id", member);
        o.put("purchase_categories", ids.toString());
        o.put("purchase_category_names", names.toString());
        o.put("vip_level", vipLevel);
        o.put("total_fee", Math.round(fee * 100) / 100.0);
        o.put("order_status", 1);
        o.put("create_date", date);
        o.put("start_date", date);
        o.put("end_date", fmt(start + new int[]{30, 91, 182, 365}[vipLevel - 1] * 86400000L)); // the days VipChargeFragment shows
        o.put("order_string", "out_trade_no=" + o.getString("order_no") + "&total_amount=" + o.getString("total_fee")
                + "&subject=" + names + "&seller=stub");
        return o;
    }

    static long parse(String timestamp) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(timestamp).getTime();
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    boolean markOrderPaid(long id) {
        JSONObject o = find(orders, id);
        if (o == null) return false;
        o.put("order_status", 2);
        return true;
    }

    /** Classes a member has paid for and whose order has not ended. */
    Set<Long> purchased(long member) {
        Set<Long> ids = new LinkedHashSet<>();
        String now = now();
        for (JSONObject o : orders) {
            if (o.getLongValue("member_id") == member && o.getIntValue("order_status") == 2 && o.getString("end_date").compareTo(now) >= 0) {
                ids.addAll(Req.idSet(o.getString("purchase_categories")));
            }
        }
        return ids;
    }

    // ---- views the app reads ----

    static double distanceKm(double lon1, double lat1, double lon2, double lat2) {
        if (!known(lon1, lat1) || !known(lon2, lat2)) return -1;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return Math.round(6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 10) / 10.0;
    }

    static boolean known(double lon, double lat) {
        return lon >= -180 && lon <= 180 && lat >= -90 && lat <= 90 && !(lon == 0 && lat == 0);
    }

    JSONObject lead(JSONObject l, long viewer, double lon, double lat) {
        JSONObject v = new JSONObject(new HashMap<>(l));
        JSONObject m = member(l.getLongValue("member_id"));
        v.put("member_name", m.getString("name"));
        v.put("portrait_file_id", m.getLongValue("portrait_file_id"));
        long cls = l.getLongValue("class_id");
        v.put("class_name", trade.name(cls));
        v.put("full_class_ids", trade.ids(cls));
        v.put("full_class_name", trade.names(cls));
        v.put("type_name", label(LEAD_TYPES, l.getIntValue("type")));
        v.put("deliver_mode_name", label(DELIVER_MODES, l.getIntValue("deliver_mode")));
        v.put("transport_mode_name", label(TRANSPORT_MODES, l.getIntValue("transport_mode")));
        v.put("collect_flag", collected(viewer, 2, l.getLongValue("id")) ? 1 : 0);
        v.put("distance", distanceKm(lon, lat, l.getDoubleValue("longitude"), l.getDoubleValue("latitude")));
        v.put("medias", medias(2, l.getLongValue("id")));
        return v;
    }

    static String label(String[] names, int i) {
        return i >= 0 && i < names.length ? names[i] : "";
    }

    JSONObject product(JSONObject p, long viewer, double lon, double lat) {
        JSONObject v = new JSONObject(new HashMap<>(p));
        JSONObject m = member(p.getLongValue("member_id"));
        v.put("member_name", m.getString("name"));
        v.put("shop_name", m.getString("shop_name"));
        v.put("portrait_file_id", m.getLongValue("portrait_file_id"));
        v.put("area_id", m.getLongValue("area_id"));
        v.put("area_name", m.getString("area_name"));
        v.put("full_area_ids", m.getString("full_area_ids"));
        v.put("full_area_name", m.getString("full_area_name"));
        long cls = p.getLongValue("class_id");
        v.put("class_name", trade.name(cls));
        v.put("full_category_ids", trade.ids(cls));
        v.put("full_category_names", trade.names(cls));
        int count = 0;
        for (JSONObject r : rates) if (r.getLongValue("product_id") == p.getLongValue("id")) count++;
        v.put("rate_count", count);
        v.put("collect_flag", collected(viewer, 3, p.getLongValue("id")) ? 1 : 0);
        v.put("distance", distanceKm(lon, lat, m.getDoubleValue("longitude"), m.getDoubleValue("latitude")));
        v.put("medias", medias(6, p.getLongValue("id")));
        return v;
    }

    JSONObject bulletin(JSONObject b, long viewer) {
        JSONObject v = new JSONObject(new HashMap<>(b));
        JSONObject m = member(b.getLongValue("member_id"));
        v.put("member_name", m.getString("name"));
        v.put("shop_name", m.getString("shop_name"));
        v.put("portrait_file_id", m.getLongValue("portrait_file_id"));
        v.put("collect_flag", collected(viewer, b.getIntValue("type") > 1 ? 6 : 5, b.getLongValue("id")) ? 1 : 0);
        v.put("medias", medias(3, b.getLongValue("id")));
        return v;
    }

    JSONObject article(JSONObject a, long viewer) {
        JSONObject v = new JSONObject(new HashMap<>(a));
        long cls = a.getLongValue("class_id");
        Node n = market.get(cls);
        v.put("class_name", market.name(cls));
        v.put("full_class_ids", market.ids(cls));
        v.put("full_category_ids", market.ids(cls));
        v.put("full_class_name", market.names(cls));
        v.put("class_price", n == null ? 0 : n.price);
        int count = 0;
        for (JSONObject c : comments) {
            if (c.getLongValue("article_id") == a.getLongValue("id") && c.getLongValue("reference_id") == 0) count++;
        }
        v.put("remark_count", count);
        v.put("collect_flag", collected(viewer, 1, a.getLongValue("id")) ? 1 : 0);
        v.put("curve", a.getJSONArray("curve").toJSONString());
        v.put("sheet", a.getJSONArray("sheet").toJSONString());
        v.put("medias", medias(4, a.getLongValue("id")));
        return v;
    }

    JSONObject comment(JSONObject c) {
        JSONObject v = new JSONObject(new HashMap<>(c));
        JSONObject m = member(c.getLongValue("member_id"));
        v.put("create_by", c.getLongValue("member_id"));
        v.put("create_name", m.getString("name"));
        v.put("portrait_file_id", m.getLongValue("portrait_file_id"));
        JSONObject a = find(articles, c.getLongValue("article_id"));
        v.put("article_title", a == null ? "" : a.getString("title"));
        v.put("article_sub_title", a == null ? "" : market.name(a.getLongValue("class_id")));
        JSONObject ref = find(comments, c.getLongValue("reference_id"));
        v.put("reference_member_name", ref == null ? "" : member(ref.getLongValue("member_id")).getString("name"));
        v.put("reference_content", ref == null ? "" : ref.getString("content"));
        int count = 0;
        for (JSONObject r : comments) if (r.getLongValue("reference_id") == c.getLongValue("id")) count++;
        v.put("remark_count", count);
        return v;
    }

    JSONObject rate(JSONObject r) {
        JSONObject v = new JSONObject(new HashMap<>(r));
        JSONObject m = member(r.getLongValue("member_id"));
        v.put("member_name", m.getString("name"));
        v.put("portrait_file_id", m.getLongValue("portrait_file_id"));
        JSONObject p = find(products, r.getLongValue("product_id"));
        v.put("product_name", p == null ? "" : p.getString("name"));
        v.put("shop_member_id", p == null ? 0 : p.getLongValue("member_id"));
        v.put("medias", new JSONArray());
        return v;
    }

    /** Rates on the products of one shop. */
    List<JSONObject> ratesReceived(long shop) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : rates) {
            JSONObject p = find(products, r.getLongValue("product_id"));
            if (p != null && p.getLongValue("member_id") == shop) list.add(r);
        }
        return list;
    }

    JSONObject profile(JSONObject m, long viewer) {
        JSONObject v = new JSONObject(new HashMap<>(m));
        v.remove("password");
        long id = m.getLongValue("id");
        int idols = 0;
        int followers = 0;
        for (JSONObject r : relations) {
            if (r.getLongValue("follower_id") == id) idols++;
            if (r.getLongValue("idol_id") == id) followers++;
        }
        v.put("idol_count", idols);
        v.put("follower_count", followers);
        v.put("idol_flag", viewer > 0 && follows(viewer, id));
        v.put("follower_flag", viewer > 0 && follows(id, viewer));
        int leadCount = 0;
        int productCount = 0;
        for (JSONObject l : leads) if (l.getLongValue("member_id") == id) leadCount++;
        for (JSONObject p : products) if (p.getLongValue("member_id") == id) productCount++;
        v.put("tradelead_count", leadCount);
        v.put("product_count", productCount);
        List<JSONObject> received = ratesReceived(id);
        String[] keys = {"month_order_count", "season_order_count", "half_year_order_count", "year_order_count"};
        int[] days = {30, 91, 182, 365};
        for (int k = 0; k < keys.length; k++) {
            String since = fmt(System.currentTimeMillis() - days[k] * 86400000L);
            int n = 0;
            for (JSONObject r : received) if (r.getString("create_date").compareTo(since) >= 0) n++;
            v.put(keys[k], n);
        }
        for (String level : new String[]{"truth_rate_level", "attitude_rate_level", "quality_rate_level"}) {
            double own = 0;
            for (JSONObject r : received) own += r.getDoubleValue(level);
            v.put(level, received.isEmpty() ? 0 : (int) Math.round(own / received.size()));
            double all = 0;
            for (JSONObject r : rates) all += r.getDoubleValue(level);
            v.put("avg_" + level, rates.isEmpty() ? 3.0 : Math.round(all / rates.size() * 10) / 10.0);
        }
        Set<Long> paid = purchased(id);
        StringBuilder names = new StringBuilder();
        for (long c : paid) names.append(names.length() > 0 ? "," : "").append(market.name(c));
        v.put("purchased_category_ids", join(paid));
        v.put("purchased_category_names", names.toString());
        v.put("coordinate", m.getDoubleValue("longitude") + "," + m.getDoubleValue("latitude"));
        return v;
    }

    JSONObject shop(JSONObject m, long viewer) {
        JSONObject v = profile(m, viewer);
        List<JSONObject> own = new ArrayList<>();
        for (JSONObject p : products) if (p.getLongValue("member_id") == m.getLongValue("id")) own.add(product(p, viewer, -181, -91));
        newestFirst(own);
        v.put("new_products", new JSONArray(new ArrayList<Object>(own.subList(0, Math.min(3, own.size())))));
        return v;
    }

    static String join(Set<Long> ids) {
        StringBuilder s = new StringBuilder();
        for (long id : ids) s.append(s.length() > 0 ? "," : "").append(id);
        return s.toString();
    }

    /** Newest first: by create_date, then by id. */
    static void newestFirst(List<JSONObject> rows) {
        rows.sort((a, b) -> {
            String da = a.getString("create_date") == null ? "" : a.getString("create_date");
            String db = b.getString("create_date") == null ? "" : b.getString("create_date");
            int c = db.compareTo(da);
            return c != 0 ? c : Long.compare(b.getLongValue("id"), a.getLongValue("id"));
        });
    }

    /** All keyword words (split on spaces) appear in one of the texts, ignoring case. */
    static boolean matches(String keyword, String... texts) {
        if (keyword == null || keyword.trim().isEmpty()) return true;
        StringBuilder all = new StringBuilder();
        for (String t : texts) all.append(t == null ? "" : t).append('\n');
        String hay = all.toString().toLowerCase(Locale.ROOT);
        for (String word : keyword.trim().toLowerCase(Locale.ROOT).split("\\s+")) if (!hay.contains(word)) return false;
        return true;
    }

    String leadText(JSONObject l) {
        JSONObject m = member(l.getLongValue("member_id"));
        return l.getString("content") + " " + trade.names(l.getLongValue("class_id")) + " " + l.getString("full_area_name") + " "
                + l.getString("address") + " " + m.getString("name") + " " + m.getString("shop_name") + " " + label(LEAD_TYPES, l.getIntValue("type"));
    }

    String productText(JSONObject p) {
        JSONObject m = member(p.getLongValue("member_id"));
        return p.getString("name") + " " + p.getString("spec") + " " + p.getString("madeplace") + " " + p.getString("detail") + " "
                + trade.names(p.getLongValue("class_id")) + " " + m.getString("shop_name");
    }

    /** A member with a shop name or with products has a shop. */
    boolean isShop(JSONObject m) {
        if (!m.getString("shop_name").isEmpty()) return true;
        for (JSONObject p : products) if (p.getLongValue("member_id") == m.getLongValue("id")) return true;
        return false;
    }

    static String shopText(JSONObject m) {
        return m.getString("shop_name") + " " + m.getString("name") + " " + m.getString("company_name") + " " + m.getString("address")
                + " " + m.getString("full_area_name");
    }

    /** A copy of one table for tests. */
    Object table(String name) {
        switch (name) {
            case "members": return new ArrayList<>(members.values());
            case "leads": return leads;
            case "products": return products;
            case "bulletins": return bulletins;
            case "articles": return articles;
            case "comments": return comments;
            case "rates": return rates;
            case "chats": return chats;
            case "sys_messages": return sysMessages;
            case "actions": return actions;
            case "collects": return new ArrayList<>(collects.keySet());
            case "relations": return relations;
            case "orders": return orders;
            case "attachments": return attachments;
            case "logins": return logins;
            case "files": {
                List<JSONObject> list = new ArrayList<>();
                for (FileRec f : files.values()) {
                    JSONObject o = new JSONObject();
                    o.put("id", f.id);
                    o.put("name", f.name);
                    o.put("type", f.type);
                    o.put("size", f.size);
                    o.put("uploaded", f.data != null);
                    o.put("attachment_id", f.attachmentId);
                    list.add(o);
                }
                return list;
            }
            default: throw new IllegalArgumentException("no table " + name);
        }
    }

    // ---- class trees ----

    static final class Node {
        long id;
        long parent;
        String text;
        long picFileId;
        double price;
        final List<Node> children = new ArrayList<>();
    }

    /**
     * A class tree; seed nodes are {id, text, price?, children?} or a plain name (id given from
     * 1000 on). price is the monthly price of a paid market-info class; children inherit it.
     */
    static final class Tree {
        final Map<Long, Node> nodes = new LinkedHashMap<>();
        final List<Node> roots = new ArrayList<>();
        private long auto = 1000;

        void load(JSONArray seed, Store store) {
            add(seed, null, store);
        }

        private void add(JSONArray seed, Node parent, Store store) {
            for (int i = 0; seed != null && i < seed.size(); i++) {
                Object o = seed.get(i);
                Node n = new Node();
                if (o instanceof JSONObject) {
                    JSONObject j = (JSONObject) o;
                    n.id = j.getLongValue("id");
                    n.text = j.getString("text");
                    n.price = j.containsKey("price") || parent == null ? j.getDoubleValue("price") : parent.price;
                } else {
                    n.id = auto++;
                    n.text = o.toString();
                    n.price = parent == null ? 0 : parent.price;
                }
                n.parent = parent == null ? 0 : parent.id;
                n.picFileId = store.newFile("icon.png", 1, 0).id;
                nodes.put(n.id, n);
                (parent == null ? roots : parent.children).add(n);
                if (o instanceof JSONObject) add(((JSONObject) o).getJSONArray("children"), n, store);
            }
        }

        Node get(long id) {
            return nodes.get(id);
        }

        List<Node> children(long parent) {
            if (parent == 0) return roots;
            Node n = nodes.get(parent);
            return n == null ? Collections.<Node>emptyList() : n.children;
        }

        List<Node> path(long id) {
            List<Node> path = new ArrayList<>();
            for (Node n = nodes.get(id); n != null; n = nodes.get(n.parent)) path.add(0, n);
            return path;
        }

        /** id is ancestor or a descendant of it; ancestor 0 takes everything. */
        boolean under(long id, long ancestor) {
            if (ancestor <= 0) return true;
            for (Node n : path(id)) if (n.id == ancestor) return true;
            return id == ancestor;
        }

        String name(long id) {
            Node n = nodes.get(id);
            return n == null ? "" : n.text;
        }

        String ids(long id) {
            StringBuilder s = new StringBuilder();
            for (Node n : path(id)) s.append(s.length() > 0 ? "," : "").append(n.id);
            return s.toString();
        }

        String names(long id) {
            StringBuilder s = new StringBuilder();
            for (Node n : path(id)) s.append(s.length() > 0 ? "," : "").append(n.text);
            return s.toString();
        }

        /** {id, parent_id, text, children_count, pic_file_id, price}, with depth levels of children. */
        JSONObject json(Node n, int depth) {
            JSONObject o = new JSONObject();
            o.put("id", n.id);
            o.put("parent_id", n.parent);
            o.put("text", n.text);
            o.put("children_count", n.children.size());
            o.put("pic_file_id", n.picFileId);
            o.put("price", n.price);
            if (depth > 0) {
                JSONArray children = new JSONArray();
                for (Node c : n.children) children.add(json(c, depth - 1));
                o.put("children", children);
            }
            return o;
        }
    }
}
