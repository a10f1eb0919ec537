// Stand-in backend (test class path only): the "api/..." endpoints the app calls (routes matched
// without regard to case), answered from the Store: lists as bare JSON arrays, details as objects,
// writes as {"result": n}. Also the login, registration and binding calls of the member centre,
// and WeChat's two sign-in calls (sns/oauth2/access_token, sns/userinfo), answered from the code.
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Api {
    static final List<String> MEMBER_FIELDS = Arrays.asList("name", "true_name", "email", "company_name", "company_short_name",
            "address", "web_url", "telephone", "fax", "tax_no", "delivery_address", "mobile_no2", "mobile_no3", "shop_name", "shop_desc");
    private static final String[] SEARCH_TYPES = {"", "行情资讯", "供求信息", "商品信息", "店铺信息", "公告信息", "招标信息"};

    private final Store st;

    Api(Store store) {
        st = store;
    }

    Object call(Req r) {
        switch (r.path) {
            case "api/tradelead/gettradeleads": return leads(r);
            case "api/tradelead/getdetail": return detail(Store.find(st.leads, r.l("id")), r, 2);
            case "api/tradelead/getrelatedtradeleads": return relatedLeads(r);
            case "api/tradelead/getinterestings": return interestings(r);
            case "api/tradelead/getmytradeclasslist": return nodes(st.trade, r.l("parent_id"), 0);
            case "api/tradelead/publishtradelead": return saveLead(r, true);
            case "api/tradelead/updatetradelead": return saveLead(r, false);
            case "api/tradelead/deltradelead": return delete(st.leads, r, 2);
            case "api/tradelead/gettradeleadaction": return page(actionRows(r.l("member_id"), 2, r.i("action")), r, "id");

            case "api/saleproduct/getproducts": return products(r);
            case "api/saleproduct/getdetail": return detail(Store.find(st.products, r.l("id")), r, 3);
            case "api/saleproduct/getrelatedproducts": return relatedProducts(r);
            case "api/saleproduct/getrates": return rates(r, "product_id");
            case "api/saleproduct/getmyproductrate": return myRate(r);
            case "api/saleproduct/publishrate": return publishRate(r);
            case "api/saleproduct/delproductrate": return delete(st.rates, r, 0);
            case "api/saleproduct/getmemberrates": return rates(r, r.i("action") == 1 ? "shop_member_id" : "member_id");
            case "api/saleproduct/publishproduct": return saveProduct(r, true);
            case "api/saleproduct/updateproduct": return saveProduct(r, false);
            case "api/saleproduct/delproduct": return delete(st.products, r, 6);
            case "api/saleproduct/getsaleproductaction": return page(actionRows(r.l("member_id"), 3, r.i("action")), r, "id");

            case "api/bulletin/getbulletins": return bulletins(r);
            case "api/bulletin/getdetail": return detail(Store.find(st.bulletins, r.l("id")), r, 5);
            case "api/bulletin/publishbulletin": return saveBulletin(r, true);
            case "api/bulletin/updatebulletin": return saveBulletin(r, false);
            case "api/bulletin/delbulletin": return delete(st.bulletins, r, 3);

            case "api/marketinfo/getmarketinfos": return articles(r);
            case "api/marketinfo/getmarketinfodetail": return detail(Store.find(st.articles, r.l("marketinfo_id")), r, 1);
            case "api/marketinfo/getrelatedmarketinfos": return relatedArticles(r);
            case "api/marketinfo/getlatestmarketinfo": return latestArticle(r);
            case "api/marketinfo/getmarketinfocomments": return comments(r, "article_id", r.l("marketinfo_id"));
            case "api/marketinfo/getopinioncomments": return comments(r, "reference_id", r.l("opinion_id"));
            case "api/marketinfo/getcommentdetail": return commentDetail(r);
            case "api/marketinfo/sendcomment": return sendComment(r);
            case "api/marketinfo/getmembercomments": return memberComments(r);
            case "api/marketinfo/delcomment": return delComment(r);
            case "api/marketinfo/getmarketinfoaction": return page(actionRows(r.l("member_id"), 1, r.i("action")), r, "id");

            case "api/marketindex/getmarketindexcategories": return indexCategories();
            case "api/marketindex/getmarketindexdatawithdate": return indexData(r, true);
            case "api/marketindex/getmarketindexdata": return indexData(r, false);

            case "api/membership/login": return login(r);
            case "api/membership/register": return register(r);
            case "api/membership/resetpassword": return resetPassword(r);
            case "api/membership/bindmobile": return bindMobile(r);
            case "api/membership/bindthirdparty": return bindThirdParty(r);
            case "api/membership/logout": st.logins.remove(r.l("member_id")); return result(1);
            case "api/membership/getuserdetailinfo": return userDetail(r);
            case "api/membership/getshops": return shops(r);
            case "api/membership/getrelatedmemberships": return relatedMembers(r);
            case "api/membership/setrelation": return setRelation(r);
            case "api/membership/subscribecategory": return pushClass(r, 0);
            case "api/membership/updateloginlocation": return loginLocation(r);
            case "api/membership/updateproperties": return updateProperties(r);
            case "api/membership/updateproperty": return updateProperty(r);
            case "api/membership/getchatedmembers": return chatPartners(r);

            case "api/membershipaction/createmembershipaction": return createAction(r);
            case "api/membershipaction/gethotkeywords": return hotKeywords(r);
            case "api/membershipaction/autocompletewithkeyword": return autoComplete(r);
            case "api/membershipaction/searchcategorywithkeyword": return searchTypes(r);
            case "api/membershipaction/searchcategorywithtype": return searchCategories(r);

            case "api/message/getchatmessages": return chatMessages(r);
            case "api/message/sendmessage": return sendMessage(r);
            case "api/message/getsysmessages": return sysMessages(r);

            case "api/category/gettradeclasslist": return nodes(st.trade, r.l("parent_id"), r.i("load_child_flag") > 0 ? 1 : 0);
            case "api/category/getmarketinfoclasslist": return nodes(st.market, r.l("parent_id"), r.i("load_child_flag") > 0 ? 1 : 0);
            case "api/category/getarticleclass": return articleClasses(r);
            case "api/category/updatememberpushclass": return pushClass(r, r.i("action") > 0 ? 1 : -1);
            case "api/category/getunpaidarticleclass": return unpaidClasses(r);

            case "api/attachment/uploadfile": return upload(r);
            case "api/attachment/delattachment": return delAttachment(r);

            case "api/order/createinfoorder": return createOrder(r);
            case "api/order/getinfoorders": return orders(r);
            case "api/order/cancelinfoorder": return cancelOrder(r);

            case "api/shop/getshopaction": return page(actionRows(r.l("member_id"), 4, r.i("action")), r, "id");
            case "api/syssettings/getsyssettings": return units(r);
            case "api/advertisement/getadvertisements": return st.ads;
            case "api/employee/getsalesmans": return st.salesmen;

            case "sns/oauth2/access_token": return weixinToken(r);
            case "sns/userinfo": return weixinUser(r);
            default:
                System.err.println("stub backend: no such endpoint " + r.method + " " + r.rawPath);
                return result(0);
        }
    }

    // ---- WeChat's sign-in API (the app's wechat_base_url) ----

    /** A sign-in code for the open id and tokens made from it, as WeChat's token exchange answers. */
    private static Object weixinToken(Req r) {
        // WeChat's real token exchange also needs appid, secret and grant_type=authorization_code
        // and checks them. This stub reads only the code and ignores every other parameter.
        String code = r.s("code");
        // Here only an empty code fails with 40029. WeChat also rejects codes it never issued,
        // codes past their short lifetime and codes already used once. In this stub any non-empty
        // code succeeds, however often it is sent.
        if (code.isEmpty()) return "{\"errcode\":40029,\"errmsg\":\"invalid code\"}";
        JSONObject o = new JSONObject();
        // WeChat issues opaque tokens at random. Here they are built from the code, so the same
        // code always yields the same tokens, and weixinUser can check a token without anything
        // being stored. For example, code "abc" gives access_token "wxtoken-abc" and refresh_token
        // "wxrefresh-abc".
        o.put("access_token", "wxtoken-" + code);
        o.put("expires_in", 7200);
        o.put("refresh_token", "wxrefresh-" + code);
        // WeChat keeps one open id per user and app across sign-ins. Here the open id follows the
        // code, so each new code acts as a different user. For example, code "abc" gives openid
        // "wxid-abc", and the login endpoint then creates a new member for it on first use.
        o.put("openid", "wxid-" + code);
        o.put("scope", "snsapi_userinfo");
        return o;
    }

    /** The user of a token made by weixinToken: a nickname made from the open id and a picture of this server. */
    private static Object weixinUser(Req r) {
        String openId = r.s("openid");
        // A token passes only if it is the one weixinToken made from this open id's code. For
        // example, openid "wxid-abc" requires access_token "wxtoken-abc", and anything else
        // answers 40001. Unlike WeChat, nothing expires here, so the token keeps working after its
        // stated 7200 seconds.
        if (!openId.startsWith("wxid-") || !r.s("access_token").equals("wxtoken-" + openId.substring(5))) return "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}";
        JSONObject o = new JSONObject();
        o.put("openid", openId);
        // WeChat's user-info answer also carries sex, province, city, country and privilege, plus
        // unionid when the app is bound to one. This stub answers only openid, nickname and
        // headimgurl. The nickname is a fixed prefix plus up to six characters after "wxid-", so
        // "wxid-abc123xyz" gives the prefix followed by "abc123".
        o.put("nickname", "微信用户" + openId.substring(5, Math.min(11, openId.length())));
        // The picture is not hosted by WeChat. It is this server's own image route for file id 0
        // at 132 by 132, with the host taken from the request's Host header. When no file 0 is
        // stored, file() answers with a drawn placeholder.
        o.put("headimgurl", "http://" + r.header("host") + "/api/UploadFile/GetImageWithSize?f=0&w=132&h=132");
        return o;
    }

    // ---- common ----

    static JSONObject result(long n) {
        JSONObject o = new JSONObject();
        o.put("result", n);
        return o;
    }

    private static double lon(Req r) {
        return r.has("longitude") ? r.d("longitude") : -181;
    }

    private static double lat(Req r) {
        return r.has("latitude") ? r.d("latitude") : -91;
    }

    /** Drops the rows whose key is in exclude_ids, then keeps the first request_count (all when absent). */
    static JSONArray page(List<JSONObject> rows, Req r, String key) {
        Set<Long> exclude = r.ids("exclude_ids");
        int count = r.i("request_count");
        JSONArray out = new JSONArray();
        for (JSONObject row : rows) {
            if (exclude.contains(row.getLongValue(key))) continue;
            if (count > 0 && out.size() >= count) break;
            out.add(row);
        }
        return out;
    }

    private Object view(int type, JSONObject row, long viewer, double lon, double lat) {
        switch (type) {
            case 1: return st.article(row, viewer);
            case 2: return st.lead(row, viewer, lon, lat);
            case 3: return st.product(row, viewer, lon, lat);
            case 4: return st.shop(row, viewer);
            default: return st.bulletin(row, viewer);
        }
    }

    /** A detail object for the viewer ("member_id"), or {} when there is no such row. */
    private Object detail(JSONObject row, Req r, int type) {
        return row == null ? new JSONObject() : view(type, row, r.l("member_id"), lon(r), lat(r));
    }

    /** Deletes the caller's own row (and its attachments). */
    private Object delete(List<JSONObject> rows, Req r, int relatedType) {
        JSONObject row = Store.find(rows, r.l("id"));
        if (row == null || row.getLongValue("member_id") != r.l("member_id")) return result(0);
        rows.remove(row);
        if (relatedType != 0) {
            for (Object a : st.medias(relatedType, row.getLongValue("id"))) st.attachments.remove(Store.find(st.attachments, ((JSONObject) a).getLongValue("id")));
        }
        return result(1);
    }

    private void put(JSONObject row, Req r, String kind, String... keys) {
        for (String k : keys) {
            if (!r.has(k)) continue;
            if (kind.equals("l")) row.put(k, r.l(k));
            else if (kind.equals("d")) row.put(k, r.d(k));
            else row.put(k, r.s(k));
        }
    }

    // ---- trade leads ----

    private static boolean inArea(JSONObject row, long area) {
        return area <= 0 || row.getLongValue("area_id") == area || Req.idSet(row.getString("full_area_ids")).contains(area);
    }

    private boolean priceOk(double price, Req r) {
        return !(r.d("lower_price") > 0 && price < r.d("lower_price")) && !(r.d("high_price") > 0 && price > r.d("high_price"));
    }

    private Object leads(Req r) {
        long owner = r.l("member_id");
        double maxKm = r.d("distance") / 1000;
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : st.leads) {
            if (owner > 0 && l.getLongValue("member_id") != owner) continue;
            if (!st.trade.under(l.getLongValue("class_id"), r.l("category_id")) || !inArea(l, r.l("area_id"))) continue;
            if (!same(l, r, "type") || !same(l, r, "deliver_mode") || !same(l, r, "transport_mode")) continue;
            if (!priceOk(l.getDoubleValue("price"), r) || !Store.matches(r.s("keyword"), st.leadText(l))) continue;
            JSONObject v = st.lead(l, r.l("cur_member_id"), lon(r), lat(r));
            double km = v.getDoubleValue("distance");
            if (maxKm > 0 && Store.known(lon(r), lat(r)) && (km < 0 || km > maxKm)) continue;
            out.add(v);
        }
        Store.newestFirst(out);
        return page(out, r, "id");
    }

    private static boolean same(JSONObject row, Req r, String key) {
        return r.i(key) <= 0 || row.getIntValue(key) == r.i(key);
    }

    private Object relatedLeads(Req r) {
        long cur = r.l("cur_tradelead_id");
        JSONObject current = Store.find(st.leads, cur);
        long cls = r.has("category_id") && r.l("category_id") > 0 ? r.l("category_id") : current == null ? 0 : current.getLongValue("class_id");
        Store.Node n = st.trade.get(cls);
        long scope = n != null && n.parent > 0 ? n.parent : cls;
        final List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : st.leads) {
            if (l.getLongValue("id") == cur || !st.trade.under(l.getLongValue("class_id"), scope)) continue;
            JSONObject v = st.lead(l, r.l("member_id"), lon(r), lat(r));
            v.put("same_class", l.getLongValue("class_id") == cls ? 1 : 0);
            out.add(v);
        }
        Store.newestFirst(out);
        out.sort((a, b) -> {
            int c = Integer.compare(b.getIntValue("same_class"), a.getIntValue("same_class"));
            return c != 0 ? c : Double.compare(km(a), km(b));
        });
        return new JSONArray(new ArrayList<Object>(out.subList(0, Math.min(10, out.size()))));
    }

    private static double km(JSONObject row) {
        double d = row.getDoubleValue("distance");
        return d < 0 ? Double.MAX_VALUE : d;
    }

    /** Leads of the classes the member viewed, collected or searched first, then the newest. */
    private Object interestings(Req r) {
        long member = r.l("member_id");
        Set<Long> liked = new LinkedHashSet<>();
        for (JSONObject a : st.actions) {
            if (a.getLongValue("member_id") != member || a.getIntValue("type") != 2) continue;
            if (a.getLongValue("category_id") > 0) liked.add(a.getLongValue("category_id"));
            JSONObject l = Store.find(st.leads, a.getLongValue("detail_id"));
            if (a.getIntValue("action") != 3 && l != null) liked.add(l.getLongValue("class_id"));
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : st.leads) {
            JSONObject v = st.lead(l, member, lon(r), lat(r));
            int score = 0;
            for (long c : liked) if (st.trade.under(l.getLongValue("class_id"), c)) score = 1;
            v.put("interest", score);
            out.add(v);
        }
        Store.newestFirst(out);
        out.sort((a, b) -> Integer.compare(b.getIntValue("interest"), a.getIntValue("interest")));
        return page(out, r, "id");
    }

    private Object saveLead(Req r, boolean create) {
        long member = r.l("member_id");
        if (!st.members.containsKey(member)) return result(0);
        JSONObject row = create ? new JSONObject() : Store.find(st.leads, r.l("id"));
        if (row == null || (!create && row.getLongValue("member_id") != member)) return result(0);
        if (create) {
            row.put("id", Store.nextId(st.leads));
            row.put("member_id", member);
            row.put("create_date", st.now());
        }
        put(row, r, "l", "class_id", "type", "deliver_mode", "transport_mode", "price_unit", "weight_unit");
        put(row, r, "d", "price", "weight", "longitude", "latitude");
        put(row, r, "s", "content", "link_phone", "address");
        if (!row.containsKey("price_unit")) row.put("price_unit", 15L);
        if (!row.containsKey("weight_unit")) row.put("weight_unit", 15L);
        // Unit names come from the unit table, plain ("吨"): the lead screens show them after "元/",
        // and the editor's "元/吨" form is only its own display.
        row.put("price_unit_name", st.unitName(row.getLongValue("price_unit")));
        row.put("weight_unit_name", st.unitName(row.getLongValue("weight_unit")));
        if (r.has("area_id")) st.setArea(row, r.l("area_id"), r.s("area_name"));
        if (!row.containsKey("area_id")) st.setArea(row, 0, "");
        row.put("update_date", st.now());
        if (create) st.leads.add(row);
        st.link(r.s("attachments"), 2, row.getLongValue("id"));
        return result(create ? row.getLongValue("id") : 1);
    }

    // ---- member actions: views, collects, searches ----

    private Object createAction(Req r) {
        boolean member = st.members.containsKey(r.l("member_id"));
        if (r.i("type") <= 0 || (!member && (r.l("member_id") != 0 || r.i("action") == 2))) return result(0);
        JSONObject a = new JSONObject();
        for (String k : new String[]{"member_id", "type", "action", "category_id", "detail_id", "result_count", "shop_member_id"}) a.put(k, r.l(k));
        for (String k : new String[]{"keyword", "category_name", "full_category_ids", "full_category_name"}) a.put(k, r.s(k));
        a.put("create_date", st.now());
        return result(st.addAction(a));
    }

    /** Viewed (action 1) or collected (action 2) items of one type, newest first. */
    private List<JSONObject> actionRows(long member, int type, int action) {
        Set<Long> ids = new LinkedHashSet<>();
        if (action == 2) {
            List<String> keys = new ArrayList<>(st.collects.keySet());
            Collections.reverse(keys);
            for (String k : keys) {
                String[] p = k.split(":");
                if (Long.parseLong(p[0]) == member && Integer.parseInt(p[1]) == type) ids.add(Long.parseLong(p[2]));
            }
            if (type == 4) {
                for (JSONObject rel : st.relations) if (rel.getLongValue("follower_id") == member) ids.add(rel.getLongValue("idol_id"));
            }
        } else {
            for (int i = st.actions.size() - 1; i >= 0; i--) {
                JSONObject a = st.actions.get(i);
                if (a.getLongValue("member_id") == member && a.getIntValue("type") == type && a.getIntValue("action") == 1) ids.add(a.getLongValue("detail_id"));
            }
        }
        List<JSONObject> out = new ArrayList<>();
        for (long id : ids) {
            JSONObject row = type == 1 ? Store.find(st.articles, id) : type == 2 ? Store.find(st.leads, id)
                    : type == 3 ? Store.find(st.products, id) : st.members.get(id);
            if (row != null) out.add((JSONObject) view(type, row, member, -181, -91));
        }
        return out;
    }

    /** How many items of a search type match a keyword in a class (and a shop, when given). */
    private int count(int type, String keyword, long category, long shop) {
        int n = 0;
        if (type == 1) {
            for (JSONObject a : st.articles) {
                if (st.market.under(a.getLongValue("class_id"), category) && Store.matches(keyword, a.getString("title"), a.getString("content"))) n++;
            }
        } else if (type == 2 || type == 3) {
            for (JSONObject row : type == 2 ? st.leads : st.products) {
                if (shop > 0 && row.getLongValue("member_id") != shop) continue;
                if (st.trade.under(row.getLongValue("class_id"), category)
                        && Store.matches(keyword, type == 2 ? st.leadText(row) : st.productText(row))) n++;
            }
        } else if (type == 4) {
            for (JSONObject m : st.members.values()) if (st.isShop(m) && Store.matches(keyword, Store.shopText(m))) n++;
        } else if (type == 5 || type == 6) {
            for (JSONObject b : st.bulletins) {
                if (shop > 0 && b.getLongValue("member_id") != shop) continue;
                if (b.getIntValue("type") == type - 4 && Store.matches(keyword, b.getString("title"), b.getString("content"))) n++;
            }
        }
        return n;
    }

    private JSONObject keywordRow(JSONObject a) {
        JSONObject k = new JSONObject();
        for (String key : new String[]{"keyword", "type", "category_id", "category_name", "full_category_ids", "full_category_name"}) k.put(key, a.get(key));
        k.put("result_count", count(a.getIntValue("type"), a.getString("keyword"), a.getLongValue("category_id"), a.getLongValue("shop_member_id")));
        return k;
    }

    /** The most searched keywords (action 3), most frequent first. */
    private Object hotKeywords(Req r) {
        Map<String, JSONObject> latest = new LinkedHashMap<>();
        final Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject a : st.actions) {
            if (a.getIntValue("action") != 3 || a.getString("keyword").trim().isEmpty() || a.getLongValue("shop_member_id") != r.l("shop_id")) continue;
            String key = a.getString("keyword").trim() + "|" + a.getIntValue("type") + "|" + a.getLongValue("category_id");
            latest.put(key, a);
            counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
        }
        List<String> keys = new ArrayList<>(latest.keySet());
        Collections.reverse(keys);
        keys.sort((x, y) -> counts.get(y) - counts.get(x));
        List<JSONObject> out = new ArrayList<>();
        for (String k : keys.subList(0, Math.min(20, keys.size()))) out.add(keywordRow(latest.get(k)));
        return out;
    }

    /** Searched keywords and class names that contain the text, with their hit counts. */
    private Object autoComplete(Req r) {
        String text = r.s("keyword").trim();
        List<JSONObject> out = new ArrayList<>();
        if (text.isEmpty()) return out;
        Set<String> seen = new LinkedHashSet<>();
        for (int i = st.actions.size() - 1; i >= 0 && out.size() < 10; i--) {
            JSONObject a = st.actions.get(i);
            String kw = a.getString("keyword");
            if (a.getIntValue("action") == 3 && a.getLongValue("shop_member_id") == r.l("shop_id") && kw.contains(text) && seen.add(kw + "|" + a.getIntValue("type"))) {
                out.add(keywordRow(a));
            }
        }
        for (int type = 1; type <= 2 && out.size() < 10; type++) {
            Store.Tree tree = type == 1 ? st.market : st.trade;
            for (Store.Node n : tree.nodes.values()) {
                if (out.size() >= 10 || !n.text.contains(text) || !seen.add(n.text + "|" + type)) continue;
                JSONObject a = new JSONObject();
                a.put("keyword", n.text);
                a.put("type", type);
                a.put("category_id", n.id);
                a.put("category_name", n.text);
                a.put("full_category_ids", tree.ids(n.id));
                a.put("full_category_name", tree.names(n.id));
                JSONObject row = keywordRow(a);
                row.put("keyword", n.text);
                if (row.getIntValue("result_count") > 0) out.add(row);
            }
        }
        return out;
    }

    /** One row per result type that has hits. */
    private Object searchTypes(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (int type = 1; type <= 6; type++) {
            int n = count(type, r.s("keyword"), 0, 0);
            if (n == 0) continue;
            JSONObject o = new JSONObject();
            o.put("type", type);
            o.put("category_id", 0);
            o.put("category_name", SEARCH_TYPES[type]);
            o.put("result_count", n);
            int children = 0;
            if (type <= 3) {
                for (Store.Node c : (type == 1 ? st.market : st.trade).roots) if (count(type, r.s("keyword"), c.id, 0) > 0) children++;
            }
            o.put("category_children_count", children);
            out.add(o);
        }
        return out;
    }

    /** Per-class hit counts for the classes under parent_id. */
    private Object searchCategories(Req r) {
        int type = r.i("type");
        Store.Tree tree = type == 1 ? st.market : st.trade;
        List<JSONObject> out = new ArrayList<>();
        for (Store.Node n : tree.children(r.l("parent_id"))) {
            int hits = count(type, r.s("keyword"), n.id, 0);
            if (hits == 0) continue;
            JSONArray children = new JSONArray();
            for (Store.Node c : n.children) if (count(type, r.s("keyword"), c.id, 0) > 0) children.add(tree.json(c, 0));
            JSONObject o = new JSONObject();
            o.put("type", type);
            o.put("category_id", n.id);
            o.put("category_name", n.text);
            o.put("category_children_count", children.size());
            o.put("category_children", children);
            o.put("full_category_ids", tree.ids(n.id));
            o.put("full_category_name", tree.names(n.id));
            o.put("result_count", hits);
            out.add(o);
        }
        return out;
    }

    // ---- sale products and rates ----

    private Object products(Req r) {
        long owner = r.l("member_id");
        double maxKm = r.d("distance") / 1000;
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : st.products) {
            if (owner > 0 && p.getLongValue("member_id") != owner) continue;
            if (!st.trade.under(p.getLongValue("class_id"), r.l("category_id")) || !priceOk(p.getDoubleValue("price"), r)) continue;
            if (!Store.matches(r.s("keyword"), st.productText(p))) continue;
            JSONObject v = st.product(p, r.l("cur_member_id"), lon(r), lat(r));
            if (!inArea(v, r.l("area_id"))) continue;
            double km = v.getDoubleValue("distance");
            if (maxKm > 0 && Store.known(lon(r), lat(r)) && (km < 0 || km > maxKm)) continue;
            out.add(v);
        }
        Store.newestFirst(out);
        return page(out, r, "id");
    }

    /** Products of the same class family, that class and other shops first. */
    private Object relatedProducts(Req r) {
        long cls = r.l("category_id");
        Store.Node n = st.trade.get(cls);
        long scope = n != null && n.parent > 0 ? n.parent : cls;
        long shop = r.l("cur_shop_member_id");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : st.products) {
            if (!st.trade.under(p.getLongValue("class_id"), scope)) continue;
            JSONObject v = st.product(p, r.l("member_id"), lon(r), lat(r));
            v.put("rank", (p.getLongValue("class_id") == cls ? 2 : 0) + (p.getLongValue("member_id") != shop ? 1 : 0));
            out.add(v);
        }
        Store.newestFirst(out);
        out.sort((a, b) -> Integer.compare(b.getIntValue("rank"), a.getIntValue("rank")));
        return new JSONArray(new ArrayList<Object>(out.subList(0, Math.min(10, out.size()))));
    }

    private Object saveProduct(Req r, boolean create) {
        long member = r.l("member_id");
        if (!st.members.containsKey(member)) return result(0);
        JSONObject row = create ? new JSONObject() : Store.find(st.products, r.l("id"));
        if (row == null || (!create && row.getLongValue("member_id") != member)) return result(0);
        if (create) {
            row.put("id", Store.nextId(st.products));
            row.put("member_id", member);
            row.put("create_by", member);
            row.put("create_date", st.now());
        }
        put(row, r, "l", "class_id", "unit");
        put(row, r, "d", "price");
        put(row, r, "s", "name", "spec", "madeplace", "detail");
        if (!row.containsKey("unit")) row.put("unit", 15L);
        // The unit's name comes from the unit table (the app shows it after "元/").
        row.put("unit_name", st.unitName(row.getLongValue("unit")));
        row.put("update_date", st.now());
        if (create) st.products.add(row);
        st.link(r.s("attachments"), 6, row.getLongValue("id"));
        return result(create ? row.getLongValue("id") : 1);
    }

    /** Rates of one product ("product_id"), written by a member ("member_id") or received by a shop. */
    private Object rates(Req r, String key) {
        long id = key.equals("product_id") ? r.l("product_id") : r.l("member_id");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject rate : st.rates) {
            JSONObject v = st.rate(rate);
            if (v.getLongValue(key) == id) out.add(v);
        }
        Store.newestFirst(out);
        return page(out, r, "id");
    }

    private JSONObject findRate(long member, long product) {
        for (JSONObject rate : st.rates) {
            if (rate.getLongValue("member_id") == member && rate.getLongValue("product_id") == product) return rate;
        }
        return null;
    }

    private Object myRate(Req r) {
        JSONObject rate = findRate(r.l("member_id"), r.l("product_id"));
        if (rate != null) return st.rate(rate);
        JSONObject empty = new JSONObject();
        empty.put("id", 0);
        empty.put("product_id", r.l("product_id"));
        empty.put("member_id", r.l("member_id"));
        return empty;
    }

    private Object publishRate(Req r) {
        long member = r.l("member_id");
        long product = r.l("product_id");
        if (!st.members.containsKey(member) || Store.find(st.products, product) == null) return result(0);
        for (String level : new String[]{"truth_rate_level", "attitude_rate_level", "quality_rate_level"}) {
            if (r.i(level) < 1 || r.i(level) > 5) return result(0);
        }
        JSONObject rate = findRate(member, product);
        if (rate == null) {
            rate = new JSONObject();
            rate.put("id", Store.nextId(st.rates));
            rate.put("member_id", member);
            rate.put("create_by", member);
            rate.put("product_id", product);
            st.rates.add(rate);
        }
        put(rate, r, "l", "truth_rate_level", "attitude_rate_level", "quality_rate_level");
        put(rate, r, "s", "content");
        rate.put("create_date", st.now());
        return result(rate.getLongValue("id"));
    }

    // ---- bulletins ----

    private Object bulletins(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : st.bulletins) {
            if (r.l("member_id") > 0 && b.getLongValue("member_id") != r.l("member_id")) continue;
            if (b.getIntValue("type") != r.i("type") || !Store.matches(r.s("keyword"), b.getString("title"), b.getString("content"))) continue;
            out.add(st.bulletin(b, r.l("cur_member_id")));
        }
        Store.newestFirst(out);
        return page(out, r, "id");
    }

    private Object saveBulletin(Req r, boolean create) {
        long member = r.l("member_id");
        if (!st.members.containsKey(member)) return result(0);
        JSONObject row = create ? new JSONObject() : Store.find(st.bulletins, r.l("id"));
        if (row == null || (!create && row.getLongValue("member_id") != member)) return result(0);
        if (create) {
            row.put("id", Store.nextId(st.bulletins));
            row.put("member_id", member);
            row.put("create_by", member);
            row.put("create_date", st.now());
        }
        put(row, r, "l", "type");
        put(row, r, "s", "title", "content");
        if (!row.containsKey("type")) row.put("type", 1L);
        if (create) st.bulletins.add(row);
        st.link(r.s("attachments"), 3, row.getLongValue("id"));
        return result(create ? row.getLongValue("id") : 1);
    }

    // ---- market info and comments ----

    private Object articles(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : st.articles) {
            if (st.market.under(a.getLongValue("class_id"), r.l("category_id")) && Store.matches(r.s("keyword"), a.getString("title"), a.getString("content"))) {
                out.add(st.article(a, r.l("member_id")));
            }
        }
        Store.newestFirst(out);
        return page(out, r, "id");
    }

    private Object relatedArticles(Req r) {
        JSONObject cur = Store.find(st.articles, r.l("marketinfo_id"));
        List<JSONObject> out = new ArrayList<>();
        if (cur == null) return out;
        long cls = cur.getLongValue("class_id");
        Store.Node n = st.market.get(cls);
        long scope = n != null && n.parent > 0 ? n.parent : cls;
        for (JSONObject a : st.articles) {
            if (a != cur && st.market.under(a.getLongValue("class_id"), scope)) {
                JSONObject v = st.article(a, r.l("member_id"));
                v.put("rank", a.getLongValue("class_id") == cls ? 1 : 0);
                out.add(v);
            }
        }
        Store.newestFirst(out);
        out.sort((x, y) -> Integer.compare(y.getIntValue("rank"), x.getIntValue("rank")));
        return new JSONArray(new ArrayList<Object>(out.subList(0, Math.min(10, out.size()))));
    }

    private Object latestArticle(Req r) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject a : st.articles) if (st.market.under(a.getLongValue("class_id"), r.l("category_id"))) found.add(a);
        Store.newestFirst(found);
        return found.isEmpty() ? new JSONObject() : st.article(found.get(0), r.l("member_id"));
    }

    /** Top-level comments of an article (key article_id) or replies to a comment (key reference_id). */
    private Object comments(Req r, String key, long id) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : st.comments) {
            if (c.getLongValue(key) == id && (key.equals("reference_id") || c.getLongValue("reference_id") == 0)) out.add(st.comment(c));
        }
        Store.newestFirst(out);
        return page(out, r, "id");
    }

    private Object commentDetail(Req r) {
        JSONObject c = Store.find(st.comments, r.l("comment_id"));
        return c == null ? new JSONObject() : st.comment(c);
    }

    private Object sendComment(Req r) {
        long member = r.l("member_id");
        String content = r.s("content").trim();
        JSONObject ref = Store.find(st.comments, r.l("reference_id"));
        if (!st.members.containsKey(member) || content.isEmpty() || Store.find(st.articles, r.l("marketinfo_id")) == null) return result(0);
        if (r.l("reference_id") > 0 && ref == null) return result(0);
        JSONObject c = new JSONObject();
        c.put("id", Store.nextId(st.comments));
        c.put("article_id", r.l("marketinfo_id"));
        c.put("member_id", member);
        c.put("reference_id", r.l("reference_id"));
        c.put("content", content);
        c.put("create_date", st.now());
        st.comments.add(c);
        return result(c.getLongValue("id"));
    }

    /** Comments a member wrote (action 0) or the replies to that member's comments (action 1). */
    private Object memberComments(Req r) {
        long member = r.l("member_id");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : st.comments) {
            JSONObject ref = Store.find(st.comments, c.getLongValue("reference_id"));
            boolean mine = r.i("action") == 1 ? ref != null && ref.getLongValue("member_id") == member : c.getLongValue("member_id") == member;
            if (mine) out.add(st.comment(c));
        }
        Store.newestFirst(out);
        return page(out, r, "id");
    }

    private Object delComment(Req r) {
        JSONObject c = Store.find(st.comments, r.l("id"));
        if (c == null || c.getLongValue("member_id") != r.l("member_id")) return result(0);
        st.comments.remove(c);
        st.comments.removeIf(x -> x.getLongValue("reference_id") == c.getLongValue("id"));
        return result(1);
    }

    // ---- market index ----

    private Object indexCategories() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : st.indexCategories) {
            List<JSONObject> points = st.indexPoints.get(c.getLongValue("id"));
            double latest = points.get(0).getDoubleValue("price");
            double prev = points.size() > 1 ? points.get(1).getDoubleValue("price") : latest;
            JSONObject o = new JSONObject();
            o.put("id", c.getLongValue("id"));
            o.put("name", c.getString("name"));
            o.put("latest_day", points.get(0).getString("day"));
            o.put("latest_price", latest);
            o.put("diff_price", Math.round((latest - prev) * 100) / 100.0);
            o.put("diff_percent", prev == 0 ? 0 : Math.round((latest - prev) / prev * 10000) / 100.0);
            out.add(o);
        }
        return out;
    }

    /** Daily points, newest first: from start_date on, or paged by request_count and exclude_ids. */
    private Object indexData(Req r, boolean byDate) {
        List<JSONObject> points = st.indexPoints.get(r.l("category_id"));
        if (points == null) return new JSONArray();
        if (!byDate) return page(points, r, "id");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : points) if (p.getString("day").compareTo(r.s("start_date")) >= 0) out.add(p);
        return out;
    }

    // ---- members ----

    private JSONObject findBy(String key, String value) {
        for (JSONObject m : st.members.values()) if (!value.isEmpty() && value.equals(m.getString(key))) return m;
        return null;
    }

    private static String first(Req r, String... keys) {
        for (String k : keys) if (!r.s(k).isEmpty()) return r.s(k);
        return "";
    }

    /**
     * Login: mobile_no (or username) and password; or a third party: provider ("qq"/"wx", or
     * login_type 2/3) with open_id and access_token, which creates a member on first use. Answers
     * the member profile with "result" = member id, or {"result":0}.
     */
    private Object login(Req r) {
        int loginType = (int) Req.num(first(r, "login_type", "logintype"));
        String provider = first(r, "provider");
        if (provider.isEmpty() && loginType == 2) provider = "qq";
        if (provider.isEmpty() && loginType == 3) provider = "wx";
        JSONObject m;
        if (!provider.isEmpty()) {
            String openId = first(r, "open_id", "openid", "username");
            if (openId.isEmpty()) return result(0);
            m = null;
            for (JSONObject c : st.members.values()) {
                for (Object o : c.getJSONArray("third_parties")) {
                    JSONObject t = (JSONObject) o;
                    if (provider.equals(t.getString("provider")) && openId.equals(t.getString("open_id"))) m = c;
                }
            }
            if (m == null) {
                m = newMember("", "", first(r, "nick_name", "nickname").isEmpty() ? "用户" + openId.substring(0, Math.min(6, openId.length())) : first(r, "nick_name", "nickname"));
                m.getJSONArray("third_parties").add(thirdParty(m.getLongValue("id"), provider, openId, first(r, "nick_name", "nickname")));
            }
        } else {
            m = findBy("mobile_no", first(r, "mobile_no", "username", "mobile"));
            if (m == null || !m.getString("password").equals(r.s("password"))) return result(0);
        }
        if (r.has("longitude") && r.has("latitude")) m.put("cur_location", r.d("longitude") + "," + r.d("latitude"));
        if (r.has("address")) m.put("cur_address", r.s("address"));
        st.logins.add(m.getLongValue("id"));
        JSONObject v = st.profile(m, m.getLongValue("id"));
        v.put("result", m.getLongValue("id"));
        return v;
    }

    private JSONObject newMember(String mobile, String password, String name) {
        JSONObject m = new JSONObject();
        long id = Store.nextId(new ArrayList<>(st.members.values()));
        m.put("id", id);
        m.put("mobile_no", mobile);
        m.put("password", password);
        m.put("name", name);
        m.put("true_name", name);
        for (String k : MEMBER_FIELDS) if (!m.containsKey(k)) m.put(k, "");
        m.put("pushcls_ids", "");
        m.put("third_parties", new JSONArray());
        m.put("portrait_file_id", 0);
        m.put("create_date", st.now());
        st.setArea(m, 0, "");
        st.members.put(id, m);
        return m;
    }

    private static JSONObject thirdParty(long member, String provider, String openId, String nick) {
        JSONObject t = new JSONObject();
        t.put("id", member * 10 + (provider.equals("qq") ? 1 : 2));
        t.put("member_id", member);
        t.put("provider", provider);
        t.put("open_id", openId);
        t.put("nick_name", nick);
        return t;
    }

    /** Registration form of the member centre: mobile_no, password, name or true_name. */
    private Object register(Req r) {
        String mobile = r.s("mobile_no").trim();
        if (mobile.isEmpty() || r.s("password").isEmpty() || findBy("mobile_no", mobile) != null) return result(0);
        String name = first(r, "true_name", "name");
        JSONObject m = newMember(mobile, r.s("password"), name.isEmpty() ? mobile : name);
        if (r.has("longitude") && r.has("latitude")) {
            m.put("longitude", r.d("longitude"));
            m.put("latitude", r.d("latitude"));
        }
        JSONObject v = st.profile(m, m.getLongValue("id"));
        v.put("result", m.getLongValue("id"));
        v.put("password", m.getString("password"));
        return v;
    }

    private Object resetPassword(Req r) {
        JSONObject m = findBy("mobile_no", r.s("mobile_no").trim());
        if (m == null || r.s("password").isEmpty()) return result(0);
        m.put("password", r.s("password"));
        return result(m.getLongValue("id"));
    }

    private Object bindMobile(Req r) {
        JSONObject m = st.members.get(r.l("member_id"));
        JSONObject other = findBy("mobile_no", first(r, "mobile_no", "new_mobile_no"));
        if (m == null || first(r, "mobile_no", "new_mobile_no").isEmpty() || (other != null && other != m)) return result(0);
        m.put("mobile_no", first(r, "mobile_no", "new_mobile_no"));
        if (!r.s("password").isEmpty()) m.put("password", r.s("password"));
        return result(1);
    }

    private Object bindThirdParty(Req r) {
        JSONObject m = st.members.get(r.l("member_id"));
        String provider = first(r, "provider");
        if (provider.isEmpty()) provider = r.i("bind_type") == 2 ? "qq" : "wx";
        String openId = first(r, "open_id", "bind_open_id");
        if (m == null || openId.isEmpty()) return result(0);
        for (JSONObject other : st.members.values()) {
            for (Object o : other.getJSONArray("third_parties")) {
                JSONObject t = (JSONObject) o;
                if (other != m && provider.equals(t.getString("provider")) && openId.equals(t.getString("open_id"))) return result(0);
            }
        }
        JSONArray parties = m.getJSONArray("third_parties");
        JSONObject t = thirdParty(m.getLongValue("id"), provider, openId, first(r, "nick_name", "bind_nick_name"));
        final String p = provider;
        parties.removeIf(o -> ((JSONObject) o).getString("provider").equals(p));
        parties.add(t);
        return result(1);
    }

    private Object userDetail(Req r) {
        JSONObject m = st.members.get(r.l("member_id"));
        return m == null ? new JSONObject() : st.profile(m, r.l("cur_member_id"));
    }

    private Object shops(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : st.members.values()) {
            if (st.isShop(m) && Store.matches(r.s("keyword"), Store.shopText(m))) out.add(st.shop(m, r.l("member_id")));
        }
        Store.newestFirst(out);
        return page(out, r, "id");
    }

    /** Followers of member_id (related_type 1) or the members it follows (2), latest first. */
    private Object relatedMembers(Req r) {
        long member = r.l("member_id");
        boolean fans = r.i("related_type") == 1;
        List<JSONObject> out = new ArrayList<>();
        for (int i = st.relations.size() - 1; i >= 0; i--) {
            JSONObject rel = st.relations.get(i);
            long other = fans ? rel.getLongValue("follower_id") : rel.getLongValue("idol_id");
            if ((fans ? rel.getLongValue("idol_id") : rel.getLongValue("follower_id")) == member && st.members.containsKey(other)) {
                out.add(st.profile(st.members.get(other), r.l("my_member_id")));
            }
        }
        return page(out, r, "id");
    }

    private Object setRelation(Req r) {
        long follower = r.l("follower_id");
        long idol = r.l("idol_id");
        if (follower == idol || !st.members.containsKey(follower) || !st.members.containsKey(idol)) return result(0);
        st.relations.removeIf(x -> x.getLongValue("follower_id") == follower && x.getLongValue("idol_id") == idol);
        if (r.i("action") == 1) st.relations.add(Store.relation(follower, idol));
        return result(1);
    }

    /** The member's push/subscribed class set: mode 1 adds, -1 removes, 0 toggles. */
    private Object pushClass(Req r, int mode) {
        JSONObject m = st.members.get(r.l("member_id"));
        long cls = r.l("category_id");
        if (m == null || st.market.get(cls) == null) return result(0);
        Set<Long> ids = Req.idSet(m.getString("pushcls_ids"));
        boolean has = ids.contains(cls);
        if (mode > 0 || (mode == 0 && !has)) ids.add(cls);
        else ids.remove(cls);
        m.put("pushcls_ids", Store.join(ids));
        return result(1);
    }

    private Object loginLocation(Req r) {
        JSONObject m = st.members.get(r.l("member_id"));
        if (m == null) return result(0);
        m.put("cur_address", r.s("address"));
        m.put("cur_location", r.d("longitude") + "," + r.d("latitude"));
        return result(1);
    }

    private Object updateProperties(Req r) {
        JSONObject m = st.members.get(r.l("member_id"));
        if (m == null) return result(0);
        Object raw = r.p.get("properties");
        JSONObject props = raw instanceof JSONObject ? (JSONObject) raw : JSON.parseObject(String.valueOf(raw));
        if (props == null) return result(0);
        for (String k : props.keySet()) {
            if (k.equals("longitude") || k.equals("latitude")) m.put(k, Req.num(props.get(k)));
            else if (k.equals("area_id")) st.setArea(m, (long) Req.num(props.get(k)), props.getString("area_name"));
            else if (MEMBER_FIELDS.contains(k)) m.put(k, props.getString(k));
        }
        return result(1);
    }

    private Object updateProperty(Req r) {
        JSONObject m = st.members.get(r.l("member_id"));
        if (m == null || !MEMBER_FIELDS.contains(r.s("name"))) return result(0);
        m.put(r.s("name"), r.s("value"));
        return result(1);
    }

    // ---- messages ----

    private Object chatPartners(Req r) {
        long me = r.l("member_id");
        Map<Long, JSONObject> latest = new LinkedHashMap<>();
        for (JSONObject c : st.chats) {
            long other = c.getLongValue("sender") == me ? c.getLongValue("receiver") : c.getLongValue("receiver") == me ? c.getLongValue("sender") : -1;
            if (other < 0) continue;
            latest.remove(other);
            latest.put(other, c);
        }
        List<JSONObject> out = new ArrayList<>();
        for (Map.Entry<Long, JSONObject> e : latest.entrySet()) {
            JSONObject m = st.member(e.getKey());
            JSONObject o = new JSONObject();
            o.put("member_id", e.getKey());
            o.put("member_name", m.getString("name"));
            o.put("portrait_file_id", m.getLongValue("portrait_file_id"));
            o.put("latest_message", e.getValue().getString("message"));
            o.put("latest_time", e.getValue().getString("send_time"));
            out.add(0, o);
        }
        return page(out, r, "member_id");
    }

    private Object chatMessages(Req r) {
        long me = r.l("member_id");
        long other = r.l("chater_id");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : st.chats) {
            long s = c.getLongValue("sender");
            long t = c.getLongValue("receiver");
            if ((s == me && t == other) || (s == other && t == me)) out.add(c);
        }
        return out;
    }

    private Object sendMessage(Req r) {
        long from = r.l("from");
        long to = r.l("to");
        if (!st.members.containsKey(from) || !st.members.containsKey(to) || r.s("content").trim().isEmpty()) return result(0);
        JSONObject c = Store.chat(Store.nextId(st.chats), from, to, r.s("content"), st.now());
        st.chats.add(c);
        return result(c.getLongValue("id"));
    }

    private Object sysMessages(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : st.sysMessages) {
            if (m.getLongValue("member_id") == 0 || m.getLongValue("member_id") == r.l("member_id")) out.add(m);
        }
        out.sort((a, b) -> a.getString("send_time").compareTo(b.getString("send_time")));
        return out;
    }

    // ---- classes ----

    private static Object nodes(Store.Tree tree, long parent, int depth) {
        JSONArray out = new JSONArray();
        for (Store.Node n : tree.children(parent)) out.add(tree.json(n, depth));
        return out;
    }

    /** Classes under parent_id with their children, each "selected" when the member subscribes to it. */
    private Object articleClasses(Req r) {
        JSONObject m = st.member(r.l("member_id"));
        Set<Long> push = Req.idSet(m.getString("pushcls_ids"));
        JSONArray out = new JSONArray();
        for (Store.Node n : st.market.children(r.l("parent_id"))) {
            JSONObject o = st.market.json(n, 1);
            o.put("selected", push.contains(n.id) ? 1 : 0);
            for (Object c : o.getJSONArray("children")) ((JSONObject) c).put("selected", push.contains(((JSONObject) c).getLongValue("id")) ? 1 : 0);
            out.add(o);
        }
        return out;
    }

    /** Paid classes under parent_id the member has not bought, as sections of children with prices. */
    private Object unpaidClasses(Req r) {
        Set<Long> paid = st.purchased(r.l("member_id"));
        JSONArray out = new JSONArray();
        for (Store.Node n : st.market.children(r.l("parent_id"))) {
            if (n.children.isEmpty()) {
                if (n.price > 0 && !paid.contains(n.id)) out.add(st.market.json(n, 0));
                continue;
            }
            JSONArray children = new JSONArray();
            for (Store.Node c : n.children) if (c.price > 0 && !paid.contains(c.id)) children.add(st.market.json(c, 0));
            if (children.isEmpty()) continue;
            JSONObject o = st.market.json(n, 0);
            o.put("children_count", children.size());
            o.put("children", children);
            out.add(o);
        }
        return out;
    }

    private Object units(Req r) {
        JSONArray out = new JSONArray();
        JSONArray list = st.units.getJSONArray(r.s("type"));
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject u = new JSONObject();
            u.put("id", list.getJSONArray(i).getLongValue(0));
            u.put("name", list.getJSONArray(i).getString(1));
            out.add(u);
        }
        return out;
    }

    // ---- orders ----

    private Object createOrder(Req r) {
        long member = r.l("member_id");
        if (!st.members.containsKey(member)) return result(0);
        Set<Long> paid = st.purchased(member);
        for (long c : r.ids("purchase_categories")) {
            Store.Node n = st.market.get(c);
            if (n == null || n.price <= 0 || paid.contains(c)) return result(0);
        }
        if (r.ids("purchase_categories").isEmpty()) return result(0);
        JSONObject o = st.order(Store.nextId(st.orders), member, r.s("purchase_categories"), Math.max(1, Math.min(4, r.i("vip_level"))), st.now());
        st.orders.add(o);
        return o;
    }

    private Object orders(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : st.orders) if (o.getLongValue("member_id") == r.l("member_id")) out.add(o);
        Store.newestFirst(out);
        return page(out, r, "id");
    }

    private Object cancelOrder(Req r) {
        JSONObject o = Store.find(st.orders, r.l("id"));
        if (o == null || o.getLongValue("member_id") != r.l("member_id") || o.getIntValue("order_status") != 1) return result(0);
        st.orders.remove(o);
        return result(1);
    }

    // ---- files ----

    /**
     * One chunk of UploadTask's multipart upload: media_id 0 starts a file, start_pos places the
     * bytes, and the chunk that reaches file_size creates the attachment (related_type -1 sets the
     * member's portrait).
     */
    private Object upload(Req r) {
        if (r.fileData == null) return result(0);
        Store.FileRec f = st.files.get(r.l("media_id"));
        if (f == null || f.data == null) {
            f = st.newFile(r.fileName, r.i("type") <= 0 ? 1 : r.i("type"), r.l("member_id"));
            f.size = r.l("file_size");
            f.data = new byte[(int) Math.max(0, f.size)];
        }
        long start = r.has("start_pos") ? r.l("start_pos") : 0;
        int n = r.fileData.length;
        if (start + n > f.data.length) f.data = Arrays.copyOf(f.data, (int) (start + n));
        System.arraycopy(r.fileData, 0, f.data, (int) start, n);
        JSONObject out = result(1);
        out.put("file_id", f.id);
        out.put("url", Store.mediaUrl(f));
        out.put("attachment_id", f.attachmentId);
        if (start + n >= f.size && f.attachmentId == 0) {
            f.size = f.data.length;
            int relatedType = r.i("related_type");
            long relatedId = r.l("related_id");
            JSONObject a = st.attachment(f, relatedType, relatedId, r.i("player_duration"), st.now());
            a.put("file_type", r.s("file_type"));
            if (relatedId > 0) a.put("seq_no", st.medias(relatedType, relatedId).size());
            if (relatedType == -1 && st.members.containsKey(r.l("member_id"))) st.members.get(r.l("member_id")).put("portrait_file_id", f.id);
            out.put("attachment_id", a.getLongValue("id"));
        }
        return out;
    }

    private Object delAttachment(Req r) {
        JSONObject a = Store.find(st.attachments, r.l("attach_id"));
        if (a == null || (a.getLongValue("create_by") != r.l("member_id") && a.getLongValue("create_by") != 0)) return result(0);
        st.attachments.remove(a);
        return result(1);
    }

    /** api/UploadFile/*: images (a drawn placeholder for files that hold no image) and raw media with ranges. */
    StubBackend.Res file(Req r) {
        Store.FileRec f = st.files.get(r.l("f"));
        int w = r.i("w") > 0 ? r.i("w") : 240;
        int h = r.i("h") > 0 ? r.i("h") : 240;
        String kind = Png.kind(f == null ? null : f.data, f == null ? "" : f.name);
        if (r.path.endsWith("/getfile") && f != null && f.data != null) {
            StubBackend.Res res = new StubBackend.Res(kind, f.data);
            res.headers.put("Accept-Ranges", "bytes");
            String range = r.header("range");
            if (range.startsWith("bytes=")) {
                String[] p = range.substring(6).split("-", -1);
                int from = p[0].isEmpty() ? 0 : Integer.parseInt(p[0].trim());
                int to = p.length > 1 && !p[1].trim().isEmpty() ? Math.min(Integer.parseInt(p[1].trim()), f.data.length - 1) : f.data.length - 1;
                if (from <= to) {
                    res = new StubBackend.Res(kind, Arrays.copyOfRange(f.data, from, to + 1));
                    res.status = 206;
                    res.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + f.data.length);
                }
            }
            return res;
        }
        boolean video = r.path.endsWith("/getvideowithsize") || (f != null && f.type == 2);
        if (!r.path.endsWith("/getvideowithsize") && f != null && f.data != null && kind.startsWith("image/")) return new StubBackend.Res(kind, f.data);
        return new StubBackend.Res("image/png", Png.placeholder(w, h, r.l("f"), video));
    }
}
