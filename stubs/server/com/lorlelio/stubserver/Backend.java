// Replacement backend for the app's server: the in-memory state, seeded from stub-data.json, and the
// signed-call methods (mt) plus the item list query. StubServer owns the HTTP side and locks this object.
package com.lorlelio.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds every piece of server state in plain unsynchronized collections. Each answer is built by
 * call() or itemList(), so every read and write of that state goes through one of the two.
 */
final class Backend {

    /**
     * Carries an error code out of a handler to call(), which turns it into an err() answer.
     * fail() always uses 40000, and only dispatch's unknown-method case uses 40400.
     */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /**
     * One account. telephone, alipay and alipayName start as empty strings, not null, so the
     * isEmpty and equals checks on them need no null guard. orders, coupons and invites are
     * per-user copies of user_seed. shakesLeft counts down and shakes counts up for the user's
     * whole life.
     */
    static final class User {
        String id, buyerId, nick, avatar, passwd, telephone = "", alipay = "", alipayName = "";
        JSONObject credit;
        List<JSONObject> orders, coupons, invites;
        int shakesLeft, shakes;
        boolean alerted;
    }

    /**
     * Methods that need a sid mapped to a user. call() answers 40403 before dispatching any of
     * these, so their handlers read u without a null check. The other methods may get a null u and
     * must cope with it, as marketGet, itemRecommend, showGet and launchedAlert do.
     */
    private static final Set<String> LOGIN = new HashSet<>(Arrays.asList(
            "User.Get", "User.GetCreditDetail", "User.SetAlipay", "User.Logout", "User.GetAuthToken",
            "Order.Get", "Order.Detail", "Order.GetConvertTip", "Order.Convert", "Order.PaySuccess",
            "Coupon.Get", "Coupon.Residue", "Coupon.Shake", "Invite.GetInfo", "Invite.Log",
            "Sms.SendCode", "Sms.CheckCode", "Buyershow.Like", "Buyershow.Dislike", "Buyershow.AddComment",
            "Buyershow.DeleteComment", "Buyershow.Publish", "Buyershow.Delete", "Market.GetCoupon"));
    /**
     * Matches {now}, {now+3d}, {now-2h} or {now+15m}. Group 1 is the signed count and group 2 the
     * unit; both are null for a plain {now}.
     */
    private static final Pattern NOW = Pattern.compile("\\{now(?:([+-]\\d+)([dhm]))?\\}");
    private static final String FMT = "yyyy-MM-dd HH:mm:ss";

    /**
     * URL prefix that replaces {base} in the seed text and starts the share, file and default
     * avatar URLs.
     */
    final String base;
    private final JSONObject seed;
    /**
     * A LinkedHashMap, so listings, market pages and recommendations follow the order of the items
     * in the seed.
     */
    private final Map<String, JSONObject> items = new LinkedHashMap<>();
    private final List<JSONObject> banners = new ArrayList<>();
    private final JSONObject markets;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> byBuyer = new HashMap<>();
    /**
     * Session id to user. Each User.Create adds a new sid, so one user can hold several live sids
     * at once.
     */
    private final Map<String, User> sids = new HashMap<>();
    /**
     * The pending code for each telephone. A second SendCode for the same number overwrites the
     * first code.
     */
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> authTokens = new HashMap<>();
    private final Set<String> uploadTokens = new HashSet<>();
    /**
     * Uploaded bytes by key. hashToKey below maps an upload hash to its key, so publish accepts
     * either a hash or a key.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> hashToKey = new HashMap<>();
    private final List<JSONObject> shows = new ArrayList<>(); // newest first
    private final SecureRandom rnd = new SecureRandom();
    /**
     * The next free ids. nextShowId and nextCommentId are one past the largest seeded ids;
     * nextUserId comes straight from the seed.
     */
    private int nextUserId, nextShowId, nextCommentId;

    /**
     * The order of steps matters: {base} is replaced first, then {now...} is expanded, and only
     * then is the text parsed. Items are loaded before users and shows because both look up their
     * item by id, so every seeded show and every user_seed order must name an existing item.
     */
    Backend(String text, String base) {
        this.base = base;
        // Replacing {base} in the raw text lets it appear inside any string value of the seed.
        text = text.replace("{base}", base);
        Matcher m = NOW.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // A plain {now} gives n = 0, so the unit does not matter. For {now+3d}, n = 3 and the
            // unit is 86400000, so the date is 259200000 ms after the current time.
            long n = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
            // Any unit other than d or h is m, the only other letter the pattern allows.
            long unit = "d".equals(m.group(2)) ? 86400000L : "h".equals(m.group(2)) ? 3600000L : 60000L;
            // quoteReplacement keeps the formatted date literal, since appendReplacement gives $
            // and \ special meaning.
            m.appendReplacement(sb, Matcher.quoteReplacement(date(new Date(System.currentTimeMillis() + n * unit))));
        }
        m.appendTail(sb);
        // OrderedField keeps the seed's key order. Seed objects that are sent back to clients keep
        // the field order they had in the file.
        seed = JSON.parseObject(sb.toString(), Feature.OrderedField);
        for (Object o : seed.getJSONArray("items")) {
            items.put(((JSONObject) o).getString("id"), (JSONObject) o);
        }
        for (Object o : seed.getJSONArray("banners")) {
            banners.add((JSONObject) o);
        }
        markets = seed.getJSONObject("markets");
        // Taken from the seed rather than computed. It must lie past every seeded user id, because
        // addUser's users.put replaces any entry with the same id.
        nextUserId = seed.getIntValue("next_user_id");
        for (Object o : seed.getJSONArray("users")) {
            JSONObject s = (JSONObject) o;
            User u = addUser(s.getString("id"), s.getString("buyer_id"), s.getString("mask_nick"), s.getString("avatar"));
            // credit is this user's own copy of user_seed's credit, so setting level changes no
            // other user.
            u.credit.put("level", s.getString("credit_level"));
        }
        for (Object o : seed.getJSONArray("shows")) {
            JSONObject s = (JSONObject) o;
            JSONObject it = items.get(s.getString("item_id"));
            // Each seeded show is given its item's title and image here, so showJson never has to
            // look up the item.
            s.put("order_title", it.getString("title"));
            s.put("order_pic_url", it.getString("image"));
            shows.add(s);
            // Adding 1 to the largest id keeps new show ids above every seeded one. Seeded ids
            // must be numeric strings for getIntValue.
            nextShowId = Math.max(nextShowId, s.getIntValue("id") + 1);
            for (Object c : s.getJSONArray("comments")) {
                nextCommentId = Math.max(nextCommentId, ((JSONObject) c).getIntValue("comment_id") + 1);
            }
        }
    }

    // ---- state shared with StubServer ----

    String smsCode(String telephone) {
        // Null when no code was sent to that number, or when checkCode has already used it.
        return smsCodes.get(telephone);
    }

    boolean takesUploadToken(String token) {
        // Only tokens issued by uptoken pass. A token is never removed from the set, so it can be
        // used again.
        return token != null && uploadTokens.contains(token);
    }

    /**
     * A later store with the same key replaces the bytes, and a repeated hash is pointed at the
     * newest key.
     */
    void storeFile(String key, String hash, byte[] bytes) {
        files.put(key, bytes);
        hashToKey.put(hash, key);
    }

    byte[] file(String key) {
        return files.get(key);
    }

    // ---- signed calls ----

    JSONObject call(String mt, JSONObject da, JSONObject env) {
        // A missing or unknown sid both leave u null, so the request is handled as a logged-out
        // one.
        User u = da.getString("sid") == null ? null : sids.get(da.getString("sid"));
        if (LOGIN.contains(mt) && u == null) {
            return err(40403, "请先登录");
        }
        try {
            // obj() drops null values. A handler that returns null, such as launchedAlert,
            // therefore gives code 0 with no res key.
            return ok(dispatch(mt, da, env, u));
        } catch (Fail f) {
            return err(f.code, f.getMessage());
        }
    }

    /**
     * Each case checks its parameters with req() in the order written, so a missing or empty one
     * throws Fail(40000) before any state changes. The Pv and Click cases only check their
     * parameters and record nothing.
     */
    private Object dispatch(String mt, JSONObject da, JSONObject env, User u) {
        switch (mt) {
            case "Banner.Get": return bannerGet(da);
            case "Banner.Pv": req(da, "type"); req(da, "ids"); return new JSONObject();
            case "Banner.Click": req(da, "type"); req(da, "id"); return new JSONObject();
            case "Banner.ItemsPv": req(da, "ids"); req(da, "banner_id"); return new JSONObject();
            case "Banner.ItemClick": req(da, "id"); req(da, "banner_id"); return new JSONObject();
            case "Banner.Recommend": return bannerRecommend(req(da, "id"));
            case "Market.Get": return marketGet(req(da, "id"), u);
            case "Market.GetCoupon": return marketCoupon(req(da, "id"), u);
            case "Share.Market": return shareMarket(req(da, "id"));
            case "Share.Item": return shareItem(req(da, "id"));
            case "Item.GetInfo": return itemInfo(req(da, "id"));
            case "Item.Recommend": return itemRecommend(req(da, "id"), u);
            case "Buyershow.Get": return showGet(da, u);
            case "Buyershow.Like": return showLike(req(da, "show_id"), u, true);
            case "Buyershow.Dislike": return showLike(req(da, "show_id"), u, false);
            case "Buyershow.Likes": return showLikes(req(da, "show_id"));
            case "Buyershow.Comments": return showComments(req(da, "show_id"), page(da));
            case "Buyershow.AddComment": return addComment(req(da, "show_id"), req(da, "content"), u);
            case "Buyershow.DeleteComment": return deleteComment(req(da, "comment_id"), u);
            case "Buyershow.Publish": return publish(req(da, "order_id"), req(da, "content"), da.getString("images"), u);
            case "Buyershow.Delete": return showDelete(req(da, "show_id"), u);
            case "Coupon.Get": return couponGet(req(da, "type"), page(da), u);
            case "Coupon.Residue": return obj("tip", shakeTip(u), "remain", u.shakesLeft);
            case "Coupon.Shake": return shake(u);
            case "Device.Register": return obj("registered", true);
            case "Device.FixTS": return fixTs(env);
            case "Device.LaunchedAlert": return launchedAlert(u);
            case "Invite.GetInfo": return inviteInfo(u);
            case "Invite.Log": return inviteLog(page(da), u);
            case "Order.Get": return orderGet(page(da), u);
            case "Order.Detail": return orderDetail(order(u, req(da, "order_id")));
            case "Order.GetConvertTip": return convertTip(order(u, req(da, "order_id")), u);
            case "Order.Convert": return convert(order(u, req(da, "order_id")), u);
            case "Order.PaySuccess": return paySuccess(req(da, "order_ids"), u);
            case "Qiniu.Uptoken": return uptoken(req(da, "bucket"));
            // Returns the seed's own array, not a copy.
            case "Search.Hotest": return seed.getJSONArray("hot_keywords");
            case "Sms.SendCode": return sendCode(req(da, "telephone"), u);
            case "Sms.CheckCode": return checkCode(req(da, "telephone"), req(da, "code"), u);
            case "User.Create": return userCreate(da);
            // detail equal to "1" gives the full profile from userDetail. Any other value gives
            // the short form, which has the same fields as User.Create's answer minus sid.
            case "User.Get": return "1".equals(da.getString("detail")) ? userDetail(u) : obj("id", u.id, "passwd", u.passwd, "mask_nick", u.nick, "avatar", u.avatar);
            case "User.GetCreditDetail": return u.credit;
            case "User.SetAlipay": return setAlipay(req(da, "alipay"), req(da, "alipay_name"), u);
            // Removes only this request's sid. Other sids of the same user stay valid.
            case "User.Logout": sids.remove(da.getString("sid")); return new JSONObject();
            case "User.GetAuthToken": return authToken(u);
            default: throw new Fail(40400, "未知的接口：" + mt);
        }
    }

    // ---- banners, markets, items ----

    private JSONObject bannerGet(JSONObject da) {
        // type is required but does not filter anything. Every banner is paged by banner_pagesize,
        // so with a pagesize of 5, page 2 holds banners 5 to 9.
        req(da, "type");
        JSONArray data = new JSONArray();
        for (JSONObject b : slice(banners, page(da), seed.getIntValue("banner_pagesize"))) {
            data.add(bannerRow(b));
        }
        return obj("data", data);
    }

    private JSONObject bannerRecommend(String id) {
        JSONArray data = new JSONArray();
        for (JSONObject b : banners) {
            // Takes the first three banners, in seed order, whose type is 1 or 2 and whose id
            // differs from the given one. The loop keeps running after three but adds nothing
            // more.
            if (!b.getString("id").equals(id) && ("1".equals(b.getString("type")) || "2".equals(b.getString("type"))) && data.size() < 3) {
                data.add(bannerRow(b));
            }
        }
        return obj("data", data);
    }

    private JSONObject bannerRow(JSONObject b) {
        // A banner's market is found under the banner's own id. The coupon range below is added
        // only when that market has coupon_fee.
        JSONObject m = markets.getJSONObject(b.getString("id"));
        // obj() drops null fields, so a banner without width, url or coupon_bonus simply lacks
        // those keys.
        JSONObject row = obj("id", b.getString("id"), "type", b.getString("type"), "title", b.getString("title"),
                "image", b.getString("image"), "width", b.getInteger("width"), "height", b.getInteger("height"),
                "item_id", b.getString("item_id"), "url", b.getString("url"), "coupon_bonus", b.getInteger("coupon_bonus"));
        if (hasCoupon(m)) {
            row.put("min_coupon_fee", money(m.getDoubleValue("min_coupon_fee")));
            row.put("max_coupon_fee", money(m.getDoubleValue("max_coupon_fee")));
        }
        JSONArray ids = b.getJSONArray("items");
        if (ids != null) {
            JSONArray strip = new JSONArray();
            for (Object id : ids) {
                // Each id in the banner's items array must exist in items, because listItem reads
                // fields of the object it is given.
                strip.add(listItem(items.get(id)));
            }
            row.put("items", strip);
        }
        return row;
    }

    private JSONObject market(String id) {
        JSONObject m = markets.getJSONObject(id);
        if (m == null) {
            throw fail("活动不存在或已下线");
        }
        return m;
    }

    private static boolean hasCoupon(JSONObject m) {
        // A market counts as having shop coupons only when the coupon_fee key is present. The
        // range shown comes from the separate min and max keys.
        return m != null && m.containsKey("coupon_fee");
    }

    /**
     * Lists the items whose banner_id equals the market id, in seed order. shopFee gives "0" for a
     * null user, so this also works when the caller is not logged in.
     */
    private JSONObject marketGet(String id, User u) {
        JSONObject m = market(id);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject it : items.values()) {
            if (id.equals(it.getString("banner_id"))) {
                list.add(it);
            }
        }
        JSONObject res = obj("id", id, "title", m.getString("title"), "image", m.getString("image"),
                "user_shop_coupon_fee", shopFee(u, id), "items", listItems(list));
        if (hasCoupon(m)) {
            res.put("min_coupon_fee", money(m.getDoubleValue("min_coupon_fee")));
            res.put("max_coupon_fee", money(m.getDoubleValue("max_coupon_fee")));
        }
        return res;
    }

    /**
     * One shop coupon (type 2) per user per market, ever. The check looks at all of the user's
     * coupons, including expired and used-up ones.
     */
    private JSONObject marketCoupon(String id, User u) {
        JSONObject m = market(id);
        if (!hasCoupon(m)) {
            throw fail("该活动没有店铺返利券");
        }
        for (JSONObject c : u.coupons) {
            if ("2".equals(c.getString("type")) && id.equals(c.getString("banner_id"))) {
                throw fail("您已经领取过本活动的店铺返利券");
            }
        }
        double fee = m.getDoubleValue("coupon_fee");
        // The coupon is worth coupon_fee and expires 30 days from now (see addCoupon).
        addCoupon(u, "2", id, fee);
        return obj("title", "领券成功", "tip", "已领取 ¥" + money(fee) + " 店铺返利券，在「" + m.getString("title") + "」下单可用");
    }

    private JSONObject shareMarket(String id) {
        JSONObject m = market(id);
        return obj("share_title", m.getString("title"), "share_text", m.getString("title") + "：下单拿返利，领店铺返利券",
                "share_image", m.getString("image"), "share_url", base + "/market/" + id);
    }

    private JSONObject item(String id) {
        JSONObject it = items.get(id);
        if (it == null) {
            throw fail("商品不存在或已下架");
        }
        return it;
    }

    private JSONObject shareItem(String id) {
        JSONObject it = item(id);
        // fanli is printed as a whole-number percent, and the price goes through money(), so 39.90
        // shows as 39.9.
        return obj("share_title", it.getString("title"), "share_text", "到手价 ¥" + money(it.getDoubleValue("wap_price"))
                + "，返利 " + it.getIntValue("fanli") + "%", "share_image", it.getString("image"), "share_url", base + "/item/" + id);
    }

    private JSONObject itemInfo(String id) {
        JSONObject it = item(id);
        JSONObject res = listItem(it);
        // Replaces listItem's integer fanli with the same value as a string.
        res.put("fanli", String.valueOf(it.getIntValue("fanli")));
        JSONObject m = markets.getJSONObject(it.getString("banner_id"));
        if (hasCoupon(m)) {
            res.put("banner", obj("id", it.getString("banner_id"), "min_coupon_fee", money(m.getDoubleValue("min_coupon_fee")),
                    "max_coupon_fee", money(m.getDoubleValue("max_coupon_fee"))));
        }
        return res;
    }

    private JSONObject itemRecommend(String id, User u) {
        JSONObject it = items.get(id);
        // An unknown id falls back to the nvzhuang category instead of failing.
        String cat = it == null ? "nvzhuang" : it.getString("cat");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : items.values()) {
            // Takes up to six other items of the same category, in seed order.
            if (cat.equals(o.getString("cat")) && !o.getString("id").equals(id) && list.size() < 6) {
                list.add(o);
            }
        }
        return obj("items", listItems(list), "itemBanners", itemBanners(list, u));
    }

    /** GET /items: the whole answer, {"result": {...}}. */
    JSONObject itemList(Map<String, String> q) {
        // q holds raw query parameters. sid is optional and only affects user_shop_coupon_fee in
        // itemBanners.
        User u = q.get("sid") == null ? null : sids.get(q.get("sid"));
        // A missing, non-numeric or below-1 page becomes 1.
        int page = Math.max(1, intOr(q.get("page"), 1));
        // pagesize defaults to 12 and is clamped to the range 1 to 100, so 500 becomes 100 and 0
        // becomes 1.
        int size = Math.min(100, Math.max(1, intOr(q.get("pagesize"), 12)));
        String c = q.get("c");
        // w is trimmed and matched, ignoring case, as a substring of the title.
        String w = q.get("w") == null ? null : q.get("w").trim().toLowerCase();
        // Items in the chengren category are hidden unless adult is exactly "1".
        boolean adult = "1".equals(q.get("adult"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject it : items.values()) {
            String cat = it.getString("cat");
            if ((adult || !"chengren".equals(cat)) && (c == null || c.equals(cat))
                    && (w == null || it.getString("title").toLowerCase().contains(w))) {
                found.add(it);
            }
        }
        List<JSONObject> part = slice(found, page, size);
        // page is reported as 1 only when nothing matched. A page past the end of a non-empty
        // result is reported as asked and has no items key.
        JSONObject r = obj("page", found.isEmpty() ? 1 : page, "pagesize", size, "total", found.size());
        if (!part.isEmpty()) {
            r.put("items", listItems(part));
            r.put("itemBanners", itemBanners(part, u));
        }
        if (c != null) {
            // category_banners entries are given only when c is set. A category with no entry
            // gives an empty array.
            JSONArray cb = seed.getJSONObject("category_banners").getJSONArray(c);
            r.put("banners", cb == null ? new JSONArray() : cb);
        }
        return obj("result", r);
    }

    private JSONObject listItem(JSONObject it) {
        // buyer_show_num is counted afresh over all shows on each call, so publishing or deleting
        // a show changes it at once.
        String id = it.getString("id");
        int n = 0;
        for (JSONObject s : shows) {
            if (id.equals(s.getString("item_id"))) {
                n++;
            }
        }
        // price and wap_price pass through as stored in the seed, while fanli is an int. obj()
        // drops any of these that are null.
        return obj("id", id, "title", it.getString("title"), "image", it.getString("image"),
                "price", it.get("price"), "wap_price", it.get("wap_price"), "fanli", it.getIntValue("fanli"),
                "is_tk", it.getString("is_tk"), "tk_pid", it.getString("tk_pid"), "mm_gxbid", it.getString("mm_gxbid"),
                "params", obj("mm_gxbid", it.getString("mm_gxbid")), "banner_id", it.getString("banner_id"),
                "buyer_show_num", String.valueOf(n), "impression_image", "", "url", "");
    }

    private JSONArray listItems(List<JSONObject> list) {
        JSONArray a = new JSONArray();
        for (JSONObject it : list) {
            a.add(listItem(it));
        }
        return a;
    }

    private JSONArray itemBanners(List<JSONObject> list, User u) {
        // seen.add returns false for a market already listed, so each market with coupons appears
        // once, in first-seen order.
        Set<String> seen = new HashSet<>();
        JSONArray a = new JSONArray();
        for (JSONObject it : list) {
            String id = it.getString("banner_id");
            JSONObject m = markets.getJSONObject(id);
            if (hasCoupon(m) && seen.add(id)) {
                a.add(obj("id", id, "min_coupon_fee", money(m.getDoubleValue("min_coupon_fee")),
                        "max_coupon_fee", money(m.getDoubleValue("max_coupon_fee")), "user_shop_coupon_fee", shopFee(u, id)));
            }
        }
        return a;
    }

    // ---- buyer shows ----

    private JSONObject show(String id) {
        // A linear search over all shows. An id that is not found throws Fail(40000).
        for (JSONObject s : shows) {
            if (s.getString("id").equals(id)) {
                return s;
            }
        }
        throw fail("买家秀不存在或已删除");
    }

    private JSONObject showJson(JSONObject s, User viewer) {
        // The author must exist in users. liked and the two counts go out as strings such as
        // "true" and "3".
        User author = users.get(s.getString("user_id"));
        JSONArray likes = s.getJSONArray("likes");
        return obj("id", s.getString("id"), "show_id", s.getString("id"), "item_id", s.getString("item_id"),
                "user_id", author.id, "order_id", s.getString("order_id"), "avatar", author.avatar, "mask_nick", author.nick,
                "credit_level", author.credit.getString("level"), "order_pic_url", s.getString("order_pic_url"),
                "order_title", s.getString("order_title"), "order_paid_fee", money(s.getDoubleValue("order_paid_fee")),
                "order_fanli", money(s.getDoubleValue("order_fanli")), "images", s.getJSONArray("images"),
                "liked", String.valueOf(viewer != null && likes.contains(viewer.id)), "content", s.getString("content"),
                "created_at", s.getString("created_at"), "likes", String.valueOf(likes.size()),
                "comments", String.valueOf(s.getJSONArray("comments").size()));
    }

    /**
     * show_id takes priority and ignores item_id. Pages hold 10 shows. A missing or empty item_id
     * lists every show, newest first.
     */
    private JSONObject showGet(JSONObject da, User u) {
        JSONArray data = new JSONArray();
        String showId = da.getString("show_id");
        if (showId != null) {
            data.add(showJson(show(showId), u));
            return obj("data", data, "pagesize", 10, "page", 1);
        }
        String itemId = da.getString("item_id");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject s : shows) {
            if (itemId == null || itemId.isEmpty() || itemId.equals(s.getString("item_id"))) {
                list.add(s);
            }
        }
        for (JSONObject s : slice(list, page(da), 10)) {
            data.add(showJson(s, u));
        }
        return obj("data", data, "pagesize", 10, "page", page(da));
    }

    private JSONObject showLike(String id, User u, boolean like) {
        JSONArray likes = show(id).getJSONArray("likes");
        // Removing before a like is added keeps one entry per user and moves the liker to the
        // front. If likes is [a, b] and b likes again, it becomes [b, a] with count 2. A dislike
        // only removes.
        likes.remove(u.id);
        if (like) {
            likes.add(0, u.id);
        }
        return obj("likes", String.valueOf(likes.size()), "liked", String.valueOf(like));
    }

    private JSONObject showLikes(String id) {
        JSONArray data = new JSONArray();
        // Likers come out in list order, which is most recent first because showLike adds at index
        // 0.
        for (Object uid : show(id).getJSONArray("likes")) {
            User liker = users.get(uid);
            data.add(obj("user_id", liker.id, "avatar", liker.avatar, "mask_nick", liker.nick));
        }
        return obj("data", data);
    }

    private JSONObject showComments(String id, int page) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = show(id).getJSONArray("comments");
        // Comments are stored oldest first, because addComment appends. Reversing them here puts
        // the newest 20 on page 1.
        for (int i = all.size() - 1; i >= 0; i--) {
            list.add(all.getJSONObject(i));
        }
        JSONArray data = new JSONArray();
        for (JSONObject c : slice(list, page, 20)) {
            User author = users.get(c.getString("user_id"));
            data.add(obj("comment_id", c.getString("comment_id"), "user_id", author.id, "content", c.getString("content"),
                    "created_at", c.getString("created_at"), "mask_nick", author.nick, "avatar", author.avatar));
        }
        return obj("data", data, "pagesize", 20, "page", page);
    }

    private JSONObject addComment(String showId, String content, User u) {
        JSONObject s = show(showId);
        // Trimming first makes a whitespace-only comment fail. The length limit is counted in
        // UTF-16 chars.
        content = content.trim();
        if (content.isEmpty() || content.length() > 500) {
            throw fail("评论需要 1 到 500 个字");
        }
        // Comment ids are unique across all shows, so deleteComment can find a comment by its id
        // alone.
        String id = String.valueOf(nextCommentId++);
        s.getJSONArray("comments").add(obj("comment_id", id, "user_id", u.id, "content", content, "created_at", date(new Date())));
        return obj("comment_id", id);
    }

    /**
     * Searches every show. The first match that belongs to someone else fails at once rather than
     * searching on.
     */
    private JSONObject deleteComment(String commentId, User u) {
        for (JSONObject s : shows) {
            JSONArray cs = s.getJSONArray("comments");
            for (int i = 0; i < cs.size(); i++) {
                if (cs.getJSONObject(i).getString("comment_id").equals(commentId)) {
                    if (!u.id.equals(cs.getJSONObject(i).getString("user_id"))) {
                        throw fail("只能删除自己的评论");
                    }
                    cs.remove(i);
                    return new JSONObject();
                }
            }
        }
        throw fail("评论不存在或已删除");
    }

    private JSONObject publish(String orderId, String content, String images, User u) {
        // order() throws unless the order belongs to u. Unlike addComment, content is not trimmed
        // before the 8 to 1000 check.
        JSONObject o = order(u, orderId);
        if (content.length() < 8 || content.length() > 1000) {
            throw fail("买家秀内容需要 8 到 1000 个字");
        }
        // A user can publish only one show per order.
        for (JSONObject s : shows) {
            if (u.id.equals(s.getString("user_id")) && orderId.equals(s.getString("order_id"))) {
                throw fail("这个订单已经发表过买家秀");
            }
        }
        JSONArray urls = new JSONArray();
        // images is a "|"-separated list. Each part is looked up first as an upload hash and then
        // as a file key. Empty parts are skipped, so null or "" gives no images, and "h1||k2"
        // gives two URLs.
        for (String h : (images == null ? "" : images).split("\\|")) {
            if (!h.isEmpty()) {
                String key = hashToKey.containsKey(h) ? hashToKey.get(h) : files.containsKey(h) ? h : null;
                if (key == null) {
                    throw fail("图片不存在，请重新上传");
                }
                urls.add(base + "/files/" + key);
            }
        }
        String id = String.valueOf(nextShowId++);
        // Inserting at index 0 keeps shows newest first. paid_fee and fanli are copied raw and
        // formatted later by showJson.
        shows.add(0, obj("id", id, "user_id", u.id, "item_id", o.getString("item_id"), "order_id", orderId,
                "order_title", o.getString("title"), "order_pic_url", o.getString("pic_url"),
                "order_paid_fee", o.get("paid_fee"), "order_fanli", o.get("fanli"), "content", content, "images", urls,
                "created_at", date(new Date()), "likes", new JSONArray(), "comments", new JSONArray()));
        return obj("show_id", id);
    }

    private JSONObject showDelete(String id, User u) {
        JSONObject s = show(id);
        if (!u.id.equals(s.getString("user_id"))) {
            throw fail("只能删除自己的买家秀");
        }
        shows.remove(s);
        return new JSONObject();
    }

    // ---- coupons ----

    private static boolean usable(JSONObject c) {
        return !expired(c.getString("expires_at")) && c.getDoubleValue("remain_fee") > 0;
    }

    /**
     * Type "2" is a shop coupon and "3" a common coupon from shaking. Only usable coupons are
     * summed.
     */
    private double couponSum(User u, String type) {
        double sum = 0;
        for (JSONObject c : u.coupons) {
            if (type.equals(c.getString("type")) && usable(c)) {
                sum += c.getDoubleValue("remain_fee");
            }
        }
        return sum;
    }

    private String shopFee(User u, String bannerId) {
        double sum = 0;
        if (u != null) {
            for (JSONObject c : u.coupons) {
                // Only this market's usable shop coupons count. A null user gives "0".
                if ("2".equals(c.getString("type")) && bannerId.equals(c.getString("banner_id")) && usable(c)) {
                    sum += c.getDoubleValue("remain_fee");
                }
            }
        }
        return money(sum);
    }

    private void addCoupon(User u, String type, String bannerId, double fee) {
        long now = System.currentTimeMillis();
        // Newest first. remain_fee starts equal to total_fee, and the coupon expires 30 days after
        // creation.
        u.coupons.add(0, obj("type", type, "banner_id", bannerId, "total_fee", fee, "remain_fee", fee,
                "created_at", date(new Date(now)), "expires_at", date(new Date(now + 30 * 86400000L))));
    }

    private JSONObject couponGet(String type, int page, User u) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : u.coupons) {
            boolean exp = expired(c.getString("expires_at"));
            // Type "1" selects expired coupons of any type, "0" selects every unexpired coupon,
            // and any other type selects unexpired coupons of that type. An unexpired coupon with
            // nothing left still appears.
            if ("1".equals(type) ? exp : !exp && ("0".equals(type) || type.equals(c.getString("type")))) {
                list.add(c);
            }
        }
        JSONArray data = new JSONArray();
        for (JSONObject c : slice(list, page, 10)) {
            boolean shop = "2".equals(c.getString("type"));
            // A shop coupon whose market is missing shows a generic shop name in type_tip.
            JSONObject m = shop ? markets.getJSONObject(c.getString("banner_id")) : null;
            data.add(obj("total_fee", money(c.getDoubleValue("total_fee")), "remain_fee", money(c.getDoubleValue("remain_fee")),
                    "type", c.getString("type"), "type_text", shop ? "店铺券" : "通用券",
                    "type_tip", shop ? "限「" + (m == null ? "指定店铺" : m.getString("title")) + "」使用" : "全场通用",
                    "banner_id", c.getString("banner_id"), "created_at", c.getString("created_at"),
                    "expires_at", c.getString("expires_at"), "is_expires", String.valueOf(expired(c.getString("expires_at")))));
        }
        return obj("data", data, "page", page, "pagesize", 10);
    }

    private static String shakeTip(User u) {
        return u.shakesLeft > 0 ? "今天还可以摇 " + u.shakesLeft + " 次" : "今天的摇券次数已用完";
    }

    private JSONObject shake(User u) {
        if (u.shakesLeft <= 0) {
            throw fail("今天的摇券次数已用完，邀请好友可以获得更多机会");
        }
        JSONArray fees = seed.getJSONArray("shake_fees");
        // The fee cycles through shake_fees by the user's lifetime shake count. With [1, 2, 5],
        // shakes 0, 1, 2 and 3 give 1, 2, 5 and 1.
        double fee = fees.getDoubleValue(u.shakes % fees.size());
        u.shakes++;
        // shakesLeft is set only from shakes_per_user in addUser, so nothing in this class gives
        // shakes back.
        u.shakesLeft--;
        addCoupon(u, "3", "", fee);
        return obj("tip", "恭喜摇到 ¥" + money(fee) + " 通用返利券", "btn_tip", shakeTip(u), "fee", money(fee));
    }

    // ---- device, invite ----

    private JSONObject fixTs(JSONObject env) {
        // fix = now − (ts − whole part of ft), in seconds. With now 1000, ts 990 and ft 2.7, sent
        // is 988 and fix is 12. A missing or malformed ts or ft throws a RuntimeException and
        // gives 0.
        long now = System.currentTimeMillis() / 1000;
        try {
            long sent = Long.parseLong(env.getString("ts")) - Float.valueOf(env.getString("ft")).longValue();
            return obj("fix", now - sent);
        } catch (RuntimeException e) {
            return obj("fix", 0);
        }
    }

    private JSONObject launchedAlert(User u) {
        String text = seed.getString("launched_alert");
        // The alert is shown once per user for as long as the process runs. Null, which obj()
        // drops from the answer, is returned for anonymous callers, users already alerted, or when
        // no text is set.
        if (u == null || u.alerted || text == null || text.isEmpty()) {
            return null;
        }
        u.alerted = true;
        return obj("text", text);
    }

    private JSONObject inviteInfo(User u) {
        JSONObject inv = seed.getJSONObject("invite");
        // The code is LOR followed by the user id, so it stays the same across calls.
        String code = "LOR" + u.id;
        return obj("invite_code", code, "invite_url", inv.getString("invite_url") + "?code=" + code, "rule", inv.getString("rule"));
    }

    private JSONObject inviteLog(int page, User u) {
        // The totals count every invite, not only the shown page. The flags are stored as the
        // strings "true" or "false".
        int reg = 0, act = 0;
        for (JSONObject i : u.invites) {
            reg += "true".equals(i.getString("registered")) ? 1 : 0;
            act += "true".equals(i.getString("activated")) ? 1 : 0;
        }
        return obj("data", new JSONArray(new ArrayList<Object>(slice(u.invites, page, 10))), "page", page, "pagesize", 10,
                "total_registered", String.valueOf(reg), "total_activated", String.valueOf(act));
    }

    // ---- orders ----

    private JSONObject order(User u, String id) {
        // Searches only this user's orders, so another user's order id gives the not-found error.
        for (JSONObject o : u.orders) {
            if (o.getString("id").equals(id)) {
                return o;
            }
        }
        throw fail("订单不存在");
    }

    private JSONObject orderRow(JSONObject o) {
        // convert_status is 2 when withdraw_at is set, otherwise 1 when convert_at is set,
        // otherwise 0. step goes out as a string here, and orderDetail puts it back as an int.
        boolean converted = o.getString("convert_at") != null;
        return obj("id", o.getString("id"), "item_id", o.getString("item_id"), "step", String.valueOf(o.getIntValue("step")),
                "tip", o.getString("tip"), "title", o.getString("title"), "pic_url", o.getString("pic_url"),
                "paid_fee", money(o.getDoubleValue("paid_fee")), "fanli", money(o.getDoubleValue("fanli")),
                "amount", money(o.getDoubleValue("paid_fee")), "convert_fee", converted ? money(o.getDoubleValue("fanli")) : "0",
                "convert_status", o.getString("withdraw_at") != null ? "2" : converted ? "1" : "0",
                "order_status", o.getString("order_status"), "order_status_desc", o.getString("order_status_desc"),
                "can_convert", o.getBooleanValue("can_convert"), "created_at", o.getString("created_at"),
                "original_created_at", o.getString("created_at"));
    }

    private JSONObject orderGet(int page, User u) {
        JSONArray data = new JSONArray();
        for (JSONObject o : slice(u.orders, page, 10)) {
            data.add(orderRow(o));
        }
        // Both totals include only usable coupons. coupon_balance is their sum.
        double shop = couponSum(u, "2"), common = couponSum(u, "3");
        return obj("data", data, "page", page, "pagesize", 10, "tip", seed.getString("order_tip"),
                "total_can_convert_orders", String.valueOf(canConvertCount(u)), "total_shop_coupon_fee", money(shop),
                "total_common_coupon_fee", money(common), "coupon_balance", money(shop + common));
    }

    private static int canConvertCount(User u) {
        int n = 0;
        for (JSONObject o : u.orders) {
            n += o.getBooleanValue("can_convert") ? 1 : 0;
        }
        return n;
    }

    private JSONObject orderDetail(JSONObject o) {
        JSONObject d = orderRow(o);
        d.put("step", o.getIntValue("step"));
        d.put("max_convert_fee", money(o.getDoubleValue("fanli")));
        d.put("can_convert_fee", o.getBooleanValue("can_convert") ? money(o.getDoubleValue("fanli")) : "0");
        // Each timestamp key is copied only when the order has it.
        for (String k : new String[]{"paid_done_at", "success_at", "convert_at", "withdraw_at", "refund_at"}) {
            if (o.getString(k) != null) {
                d.put(k, o.getString(k));
            }
        }
        return d;
    }

    private JSONObject convertTip(JSONObject o, User u) {
        // Only builds the confirmation text and changes nothing. The text differs depending on
        // whether alipay is bound.
        if (!o.getBooleanValue("can_convert")) {
            throw fail("这个订单暂时不能提现");
        }
        String to = u.alipay.isEmpty() ? "您还没有绑定支付宝，请先在设置中绑定" : "将打款到支付宝 " + u.alipay + "（" + u.alipayName + "）";
        return obj("title", "确认提现", "tip", "本单可提现 ¥" + money(o.getDoubleValue("fanli")) + "，" + to + "。");
    }

    private JSONObject convert(JSONObject o, User u) {
        // can_convert is checked before alipay. Success clears can_convert, so a second convert on
        // the same order fails. The convert_at it sets makes orderRow report convert_status 1 and
        // convert_fee equal to fanli.
        if (!o.getBooleanValue("can_convert")) {
            throw fail("这个订单暂时不能提现");
        }
        if (u.alipay.isEmpty()) {
            throw fail("请先在设置中绑定支付宝");
        }
        o.put("convert_at", date(new Date()));
        o.put("step", 4);
        o.put("can_convert", false);
        o.put("tip", "提现申请已提交，等待打款");
        return obj("tip", "提现申请已提交，¥" + money(o.getDoubleValue("fanli")) + " 将在 3 个工作日内打款到支付宝 " + u.alipay);
    }

    private JSONObject paySuccess(String ids, User u) {
        // Every new order is made from the pay_success_item_id item, whatever the ids refer to.
        JSONObject it = items.get(seed.getString("pay_success_item_id"));
        double paid = it.getDoubleValue("wap_price");
        int added = 0;
        for (String id : ids.split(",")) {
            id = id.trim();
            // An empty id starts out as known and is skipped. Known ids include orders added
            // earlier in this loop, so "A, B,A" adds two orders when neither existed.
            boolean known = id.isEmpty();
            for (JSONObject o : u.orders) {
                known |= o.getString("id").equals(id);
            }
            if (!known) {
                String now = date(new Date());
                // fanli is the price times the item's percent, rounded to cents: 39.9 × 12 / 100 =
                // 4.788 becomes 4.79.
                u.orders.add(0, obj("id", id, "item_id", it.getString("id"), "title", it.getString("title"),
                        "pic_url", it.getString("image"), "paid_fee", paid, "fanli", round2(paid * it.getIntValue("fanli") / 100),
                        "step", 2, "tip", "已支付，签收 7 天后可以提现", "order_status", "paid", "order_status_desc", "已付款",
                        "created_at", now, "paid_done_at", now, "can_convert", false));
                added++;
            }
        }
        return obj("added", added);
    }

    // ---- users, sms, tokens ----

    private User addUser(String id, String buyerId, String nick, String avatar) {
        // passwd is 16 random hex chars. copy() gives each user separate credit, orders, coupons
        // and invites, so changes never leak between users. A repeated buyerId replaces the older
        // byBuyer entry.
        User u = new User();
        u.id = id;
        u.buyerId = buyerId;
        u.nick = nick == null || nick.isEmpty() ? "用户" + id : nick;
        u.avatar = avatar == null || avatar.isEmpty() ? base + "/img/avatar-" + id + ".png" : avatar;
        u.passwd = hex(8);
        JSONObject us = seed.getJSONObject("user_seed");
        u.credit = (JSONObject) copy(us.getJSONObject("credit"));
        u.orders = list((JSONArray) copy(us.getJSONArray("orders")));
        for (JSONObject o : u.orders) {
            JSONObject it = items.get(o.getString("item_id"));
            o.put("title", it.getString("title"));
            o.put("pic_url", it.getString("image"));
        }
        u.coupons = list((JSONArray) copy(us.getJSONArray("coupons")));
        u.invites = list((JSONArray) copy(us.getJSONArray("invites")));
        u.shakesLeft = seed.getIntValue("shakes_per_user");
        users.put(id, u);
        byBuyer.put(buyerId, u);
        return u;
    }

    private JSONObject userCreate(JSONObject da) {
        String buyerId = da.getString("buyer_id");
        if (buyerId == null || buyerId.isEmpty()) {
            throw fail("没有拿到淘宝登录信息，请重新登录");
        }
        // A known buyer_id reuses the account. Non-empty nick and avatar values update it, and
        // passwd stays the same.
        User u = byBuyer.get(buyerId);
        if (u == null) {
            u = addUser(String.valueOf(nextUserId++), buyerId, da.getString("mask_nick"), da.getString("avatar"));
        } else {
            if (da.getString("mask_nick") != null && !da.getString("mask_nick").isEmpty()) {
                u.nick = da.getString("mask_nick");
            }
            if (da.getString("avatar") != null && !da.getString("avatar").isEmpty()) {
                u.avatar = da.getString("avatar");
            }
        }
        // Every call issues a fresh sid. Earlier sids stay valid.
        String sid = hex(16);
        sids.put(sid, u);
        return obj("id", u.id, "sid", sid, "passwd", u.passwd, "mask_nick", u.nick, "avatar", u.avatar);
    }

    private JSONObject userDetail(User u) {
        double shop = couponSum(u, "2"), common = couponSum(u, "3");
        // Inside total_coupons_fee_detail, the key total_coupons_fee holds only the common
        // coupons, while the outer total_coupons_fee holds shop plus common.
        JSONObject detail = obj("total_can_convert_orders", String.valueOf(canConvertCount(u)),
                "total_coupons_fee", money(shop + common),
                "total_coupons_fee_detail", obj("total_shop_coupons_fee", money(shop), "total_coupons_fee", money(common)));
        return obj("id", u.id, "avatar", u.avatar, "mask_nick", u.nick, "credit_level", u.credit.getString("level"),
                "telephone", u.telephone, "alipay", u.alipay, "alipay_name", u.alipayName, "passwd", u.passwd, "detail", detail);
    }

    private JSONObject setAlipay(String alipay, String name, User u) {
        // req() checked only that the values were non-empty before trimming. An all-space alipay
        // becomes "", which convert then treats as not bound.
        u.alipay = alipay.trim();
        u.alipayName = name.trim();
        return obj("alipay", u.alipay, "alipay_name", u.alipayName);
    }

    private JSONObject sendCode(String tel, User u) {
        // Accepts 1 followed by exactly 10 digits.
        if (!tel.matches("1\\d{10}")) {
            throw fail("手机号码格式不正确");
        }
        for (User o : users.values()) {
            // A number bound to another user is refused. Sending a code to the caller's own number
            // is allowed.
            if (o != u && tel.equals(o.telephone)) {
                throw fail("这个手机号已经绑定了其他账号");
            }
        }
        // The code is zero-padded to six digits, so 4213 becomes "004213".
        smsCodes.put(tel, String.format("%06d", rnd.nextInt(1000000)));
        return obj("telephone", tel);
    }

    private JSONObject checkCode(String tel, String code, User u) {
        // The code is removed only on success, so it can be used once. A wrong guess leaves it in
        // place.
        if (!code.equals(smsCodes.get(tel))) {
            throw fail("验证码错误");
        }
        smsCodes.remove(tel);
        u.telephone = tel;
        return obj("telephone", tel);
    }

    private JSONObject authToken(User u) {
        // Each call adds a new token mapped to the user id. Older tokens are kept.
        String token = hex(16);
        authTokens.put(token, u.id);
        return obj("token", token);
    }

    private JSONObject uptoken(String bucket) {
        // The bucket name is the token's prefix. The token stays in uploadTokens after use.
        String token = bucket + ":" + hex(16);
        uploadTokens.add(token);
        return obj("token", token);
    }

    // ---- helpers ----

    static JSONObject obj(Object... kv) {
        // The arguments alternate key and value, so their count must be even. JSONObject(true)
        // keeps insertion order, and null values are skipped, so the key is absent instead of
        // null.
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                o.put((String) kv[i], kv[i + 1]);
            }
        }
        return o;
    }

    static JSONObject ok(Object res) {
        return obj("code", 0, "res", res);
    }

    static JSONObject err(int code, String msg) {
        return obj("code", code, "msg", msg);
    }

    private static Fail fail(String msg) {
        return new Fail(40000, msg);
    }

    /**
     * Missing and empty values are both rejected. Whitespace-only values pass.
     */
    private static String req(JSONObject da, String key) {
        String v = da.getString(key);
        if (v == null || v.isEmpty()) {
            throw fail("缺少参数 " + key);
        }
        return v;
    }

    private static int page(JSONObject da) {
        return Math.max(1, intOr(da.getString("page"), 1));
    }

    /**
     * Returns dflt for null or non-numeric text. Surrounding spaces are allowed.
     */
    private static int intOr(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static <T> List<T> slice(List<T> list, int page, int size) {
        // Pages are 1-based. With 25 entries and a size of 10, page 3 is entries 20 to 24 and page
        // 4 is empty.
        int from = (page - 1) * size;
        // Returns a new list rather than a view, so later changes to the source list do not affect
        // a page already taken.
        return from >= list.size() ? new ArrayList<T>() : new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
    }

    private static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (Object o : a) {
            l.add((JSONObject) o);
        }
        return l;
    }

    private static Object copy(Object o) {
        // A deep copy made by serializing and reparsing. OrderedField keeps the key order.
        return JSON.parse(JSON.toJSONString(o), Feature.OrderedField);
    }

    /** Fees as plain strings: 12.5 -> "12.5", 10.00 -> "10", 0 -> "0". */
    static String money(double v) {
        // Half-up rounding to cents comes before stripping zeros, so 4.785 becomes "4.79".
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static double round2(double v) {
        // Same half-up rounding to cents as money(), but the result stays a double for storage.
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    static String date(Date d) {
        // A new SimpleDateFormat on each call. That class is not thread-safe, so no instance is
        // shared. The format has no zone, so the process's local time is used.
        return new SimpleDateFormat(FMT).format(d);
    }

    private static boolean expired(String s) {
        try {
            // Compares against local time. Text that cannot be parsed counts as not expired.
            return new SimpleDateFormat(FMT).parse(s).before(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            // Two hex chars per byte, so hex(16) gives 32 chars.
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
