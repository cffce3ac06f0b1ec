/*
 * Stand-in for the app's backend, which can't be had: a small working replacement written from
 * the app's callers (JDK HttpServer + Gson). It keeps its state in memory, starting from
 * data.json next to this class on the class path, and computes every answer from that state and
 * what the app sent before. It is not the real service. Start: Backend.start(port) from a test,
 * or main (port 18080 or args[0]).
 */
package cn.selsafen.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class Backend implements HttpHandler {
    /** The report lists each task step carries; each URL points back at report/EVENT. */
    private static final String[] EVENTS = {"views", "clicks", "check_downloads", "check_downloadeds",
            "check_installs", "check_installeds", "check_taskfinish"};

    private final HttpServer server;
    private final JsonObject db;
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();

    private Backend(HttpServer server, JsonObject db) {
        this.server = server;
        this.db = db;
    }

    public static Backend start(int port) throws IOException {
        Reader in = new InputStreamReader(Backend.class.getResourceAsStream("data.json"), "UTF-8");
        JsonObject db = JsonParser.parseReader(in).getAsJsonObject();
        in.close();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Backend backend = new Backend(server, db);
        server.createContext("/", backend);
        server.start();
        return backend;
    }

    public static void main(String[] args) throws IOException {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("Backend stand-in serving at " + backend.url());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Every request received so far, oldest first, as path?query (raw query, as sent). */
    public List<String> hits() {
        synchronized (hits) {
            return new ArrayList<String>(hits);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath().substring(1);
        String raw = uri.getRawQuery();
        hits.add(raw == null ? path : path + "?" + raw);
        Map<String, String> q = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            if (path.startsWith("img/")) {
                type = path.endsWith(".gif") ? "image/gif" : "image/png";
                body = image(path);
            } else if (path.startsWith("apk/")) {
                type = "application/vnd.android.package-archive";
                body = apk();
            } else if (path.startsWith("page/")) {
                type = "text/html; charset=utf-8";
                body = ("<html><body><h1>" + s(db.getAsJsonObject("claim"), "title") + "</h1></body></html>").getBytes("UTF-8");
            } else {
                JsonObject answer = api(path, q);
                if (answer == null) {
                    status = 404;
                    answer = err(404, "unknown path " + path);
                }
                body = answer.toString().getBytes("UTF-8");
            }
        } catch (RuntimeException e) {
            status = 500;
            body = err(500, String.valueOf(e)).toString().getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JsonObject api(String path, Map<String, String> q) {
        JsonObject user = find("users", "id", q.get("userId"));
        if (path.equals("get_all_emotion")) {
            JsonObject o = code(0);
            JsonArray groups = new JsonArray();
            for (JsonElement g : arr("groups")) {
                groups.add(cover(g.getAsJsonObject(), "groupid"));
            }
            JsonArray types = new JsonArray();
            for (JsonElement t : arr("types")) {
                types.add(cover(t.getAsJsonObject(), "typeid"));
            }
            o.add("emotion_group", groups);
            o.add("emotion_type", types);
            return o;
        }
        if (path.equals("get_emotion_package") || path.equals("search_emotion") || path.equals("get_emotion_tab")) {
            String att = q.get("att");
            boolean byAtt = "groupid".equals(att) || "typeid".equals(att);
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonElement e : arr("emoticons")) {
                if (path.equals("get_emotion_tab")
                        || (path.equals("search_emotion") && s(e, "name").contains(str(q.get("text"))))
                        || (byAtt && s(e, att).equals(q.get("value")))) {
                    list.add(e.getAsJsonObject());
                }
            }
            final boolean hottest = str(q.get("label")).contains("热") || str(q.get("label")).toLowerCase().contains("hot");
            if (path.equals("get_emotion_tab")) {
                Collections.sort(list, new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        int c = hottest ? Integer.compare(b.get("views").getAsInt(), a.get("views").getAsInt())
                                : s(b, "date").compareTo(s(a, "date"));
                        return c != 0 ? c : Integer.compare(b.get("id").getAsInt(), a.get("id").getAsInt());
                    }
                });
            }
            return emoticons(path.equals("get_emotion_package") && !byAtt ? 1 : 0, list);
        }
        if (path.equals("flag_emotion") || path.equals("delete_emotion")) {
            JsonObject e = find("emoticons", "id", q.get("id"));
            if (e == null) {
                return err(10017, "没有这个表情");
            }
            JsonObject o = err(0, "");
            if (path.equals("flag_emotion")) {
                e.addProperty("views", e.get("views").getAsInt() + 1);
                o.add("views", e.get("views"));
            } else {
                arr("emoticons").remove(e);
                for (JsonElement u : arr("users")) {
                    u.getAsJsonObject().getAsJsonArray("favorites").remove(e.get("id"));
                }
            }
            return o;
        }
        if (path.equals("favorite_emotion") || path.equals("favoritelist")) {
            JsonObject u = find("users", "token", q.get("token"));
            if (u == null) {
                return path.equals("favoritelist") ? emoticons(10016, new ArrayList<JsonObject>()) : err(10016, "用户未登录");
            }
            JsonArray favorites = u.getAsJsonArray("favorites");
            if (path.equals("favoritelist")) {
                List<JsonObject> list = new ArrayList<JsonObject>();
                for (JsonElement id : favorites) {
                    list.add(find("emoticons", "id", id.getAsString()));
                }
                return emoticons(0, list);
            }
            JsonObject e = find("emoticons", "id", q.get("id"));
            if (e == null) {
                return err(10017, "没有这个表情");
            }
            if (!favorites.contains(e.get("id"))) {
                favorites.add(e.get("id"));
            }
            return err(0, "");
        }
        if (path.equals("bind_wx_code") || path.equals("bind_qq_data")) {
            String key = path.equals("bind_wx_code") ? "wxcode" : "openid";
            String value = str(q.get(path.equals("bind_wx_code") ? "code" : "openid"));
            if (value.length() == 0) {
                return err(10016, "缺少登录凭据");
            }
            JsonObject u = find("users", key, value);
            if (u == null) {
                u = newUser();
                u.addProperty(key, value);
                u.addProperty("nickname", (key.equals("wxcode") ? "微信用户" : "QQ用户") + s(u, "id"));
            }
            for (String f : new String[]{"nickname", "headimgurl", "city", "province"}) {
                if (str(q.get(f)).length() > 0) {
                    u.addProperty(f, q.get(f));
                }
            }
            if (q.containsKey("gender")) {
                u.addProperty("sex", q.get("gender"));
            }
            return userJson(u);
        }
        if (path.equals("getUserinfo")) {
            return user == null ? err(10016, "没有这个用户") : userJson(user);
        }
        if (path.equals("queryremains")) {
            if (user == null) {
                return err(10016, "没有这个用户");
            }
            double income = 0, today = 0;
            for (JsonElement l : user.getAsJsonArray("log")) {
                income += l.getAsJsonObject().get("amount").getAsDouble();
                today += s(l, "date").equals(today()) ? l.getAsJsonObject().get("amount").getAsDouble() : 0;
            }
            JsonObject data = new JsonObject();
            data.addProperty("total", user.get("balance").getAsDouble());
            data.addProperty("today", money(today));
            data.addProperty("income", money(income));
            JsonObject o = code(0);
            o.add("data", data);
            return o;
        }
        if (path.equals("queryaward")) {
            JsonObject o = db.getAsJsonObject("award").deepCopy();
            o.addProperty("code", 0);
            return o;
        }
        if (path.equals("queryclaim")) {
            JsonObject data = db.getAsJsonObject("claim").deepCopy();
            data.addProperty("link", url() + s(data, "link"));
            JsonObject o = code(0);
            o.add("data", data);
            return o;
        }
        if (path.equals("get_Rule_ColorString")) {
            JsonObject award = db.getAsJsonObject("award");
            JsonObject o = code(0);
            o.addProperty("data", s(db, "rule").replace("%invite_award%", s(award, "invite_award"))
                    .replace("%bind_invite_code%", s(award, "bind_invite_code")));
            return o;
        }
        if (path.equals("brothers")) {
            if (user == null) {
                return err(10016, "没有这个用户");
            }
            JsonArray income = new JsonArray();
            JsonArray rewards = new JsonArray();
            double total = 0;
            for (JsonElement a : arr("users")) {
                if (s(a, "master").equals(s(user, "id"))) {
                    double reward = a.getAsJsonObject().get("masterreward").getAsDouble();
                    total += reward;
                    JsonObject tudi = new JsonObject();
                    tudi.addProperty("date", s(a, "masterdate"));
                    tudi.addProperty("id", a.getAsJsonObject().get("id").getAsInt());
                    tudi.addProperty("total", String.valueOf(reward));
                    income.add(tudi);
                    JsonObject r = new JsonObject();
                    r.addProperty("date", s(a, "masterdate"));
                    r.addProperty("reward", String.valueOf(reward));
                    r.addProperty("taskname", "邀请收徒 ID: " + s(a, "id"));
                    r.addProperty("direction", false);
                    rewards.add(r);
                }
            }
            JsonObject data = new JsonObject();
            data.addProperty("apprentices", income.size());
            data.addProperty("totalReward", money(total));
            data.add("apprenticesIncome", income);
            data.add("rewardsDetails", rewards);
            JsonObject o = new JsonObject();
            o.addProperty("code", "0");
            o.add("data", data);
            return o;
        }
        if (path.equals("queryversion")) {
            JsonObject o = db.getAsJsonObject("version").deepCopy();
            o.addProperty("errcode", 0);
            o.addProperty("needUpdate", older(str(q.get("version")), s(o, "latest_version")));
            o.addProperty("forceUpdate", false);
            o.addProperty("latest_link", url() + "apk/biaoqing-" + s(o, "latest_version") + ".apk");
            return o;
        }
        if (path.equals("invitecode")) {
            JsonObject master = find("users", "passport", q.get("code"));
            if (user == null) {
                return err(10016, "请先绑定微信");
            } else if (s(user, "master").length() > 0) {
                return err(10018, "已经输入过邀请码");
            } else if (master == null || master == user) {
                return err(10017, "邀请码没有对应的用户");
            }
            JsonObject award = db.getAsJsonObject("award");
            user.addProperty("master", s(master, "id"));
            user.addProperty("masterdate", today());
            user.add("masterreward", award.get("invite_award"));
            credit(master, award.get("invite_award").getAsDouble(), "邀请收徒");
            credit(user, award.get("bind_invite_code").getAsDouble(), "填写邀请码");
            JsonObject o = code(0);
            o.addProperty("message", "邀请码提交成功");
            return o;
        }
        if (path.equals("withdraw")) {
            if (user == null || !s(user, "token").equals(q.get("token"))) {
                return err(10016, "用户未登录");
            }
            double amount = Double.parseDouble(str(q.get("amount")).length() > 0 ? q.get("amount") : "0");
            if (amount <= 0) {
                return err(10012, "提现金额不对");
            } else if (amount > user.get("balance").getAsDouble()) {
                return err(10011, "余额不足");
            }
            user.addProperty("balance", money(user.get("balance").getAsDouble() - amount));
            JsonObject w = new JsonObject();
            for (String f : new String[]{"name", "account", "paytype"}) {
                w.addProperty(f, q.get(f));
            }
            w.addProperty("amount", amount);
            w.addProperty("date", today());
            user.getAsJsonArray("withdrawals").add(w);
            JsonObject o = code(0);
            o.add("data", w);
            return o;
        }
        if (path.equals("withdraw_limit")) {
            JsonObject o = db.getAsJsonObject("limits").deepCopy();
            o.addProperty("code", 0);
            return o;
        }
        if (path.equals("click")) {
            JsonObject t = find("tasks", "id", q.get("task"));
            if (t == null) {
                return err(10017, "没有这个任务");
            }
            JsonObject data = new JsonObject();
            data.addProperty("clickid", "ck" + s(t, "id"));
            data.addProperty("dstlink", url() + "apk/" + s(t, "package_name") + ".apk");
            JsonObject o = new JsonObject();
            o.addProperty("ret", 0);
            o.add("data", data);
            return o;
        }
        if (path.equals("paycode")) {
            if (user == null || !s(user, "paycode").equals(q.get("code"))) {
                return err(10016, "验证码错误");
            }
            user.addProperty("wechart_pay_surpport", true);
            return userJson(user);
        }
        if (path.equals("request4TaskV2")) {
            JsonArray tasks = new JsonArray();
            for (JsonElement e : arr("tasks")) {
                JsonObject t = e.getAsJsonObject();
                if (t.get("follow").getAsBoolean() != "1".equals(q.get("follow"))) {
                    continue;
                }
                boolean done = user != null && user.getAsJsonArray("done").contains(t.get("id"));
                JsonObject o = new JsonObject();
                for (String f : new String[]{"app_name", "package_name", "taward", "size", "description"}) {
                    o.add(f, t.get(f));
                }
                o.addProperty("app_award", s(t, "taward"));
                o.addProperty("download_count", s(t, "downloads"));
                o.addProperty("icon", url() + "img/task" + s(t, "id") + ".png");
                o.addProperty("url", url() + "click?task=" + s(t, "id"));
                JsonArray steps = new JsonArray();
                for (JsonElement st : t.getAsJsonArray("steps")) {
                    JsonObject step = st.getAsJsonObject().deepCopy();
                    step.addProperty("a_status", done ? 9 : 1);
                    for (String event : EVENTS) {
                        JsonArray urls = new JsonArray();
                        urls.add(url() + "report/" + event + "?task=" + s(t, "id") + "&userId=" + encode(q.get("userId")));
                        step.add(event, urls);
                    }
                    steps.add(step);
                }
                o.add("list", steps);
                tasks.add(o);
            }
            JsonObject o = code(0);
            o.add("tasks", tasks);
            return o;
        }
        if (path.startsWith("report/")) {
            JsonObject t = find("tasks", "id", q.get("task"));
            if (t == null) {
                return err(10017, "没有这个任务");
            }
            String event = path.substring("report/".length());
            if (event.equals("check_downloadeds")) {
                t.addProperty("downloads", t.get("downloads").getAsInt() + 1);
            }
            if (event.equals("check_taskfinish") && user != null && !user.getAsJsonArray("done").contains(t.get("id"))) {
                user.getAsJsonArray("done").add(t.get("id"));
                credit(user, t.get("taward").getAsDouble(), s(t, "app_name"));
            }
            return code(0);
        }
        if (path.equals("postlocalapplist") || path.equals("log_upload")) {
            if (user != null && path.equals("postlocalapplist")) {
                user.addProperty("apps", q.get("apps"));
            }
            return code(0);
        }
        return null;
    }

    // ---------------- helpers ----------------

    private JsonArray arr(String name) {
        return db.getAsJsonArray(name);
    }

    private static String s(JsonElement o, String field) {
        JsonElement e = o.getAsJsonObject().get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    private JsonObject find(String list, String field, String value) {
        for (JsonElement e : arr(list)) {
            if (value != null && s(e, field).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject code(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        return o;
    }

    private static JsonObject err(int errcode, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", errcode);
        o.addProperty("errmsg", message);
        o.addProperty("message", message);
        return o;
    }

    /** An emoticon as the app reads it: the stored fields plus its icon URL on this server. */
    private JsonObject item(JsonObject e) {
        JsonObject o = e.deepCopy();
        o.addProperty("icon", url() + "img/" + s(e, "id") + "." + s(e, "fileext"));
        return o;
    }

    private JsonObject emoticons(int code, List<JsonObject> list) {
        JsonArray group = new JsonArray();
        for (JsonObject e : list) {
            group.add(item(e));
        }
        JsonObject o = code(code);
        o.add("emotion_group", group);
        return o;
    }

    /** A group or type entry, shown with the icon of its first emoticon. */
    private JsonObject cover(JsonObject entry, String att) {
        JsonObject o = entry.deepCopy();
        o.addProperty("id", s(entry, att));
        o.addProperty("icon", url() + "img/" + att + s(entry, att) + ".png");
        for (JsonElement e : arr("emoticons")) {
            if (s(e, att).equals(s(entry, att))) {
                o.addProperty("icon", item(e.getAsJsonObject()).get("icon").getAsString());
                o.addProperty("fileext", s(e, "fileext"));
                break;
            }
        }
        return o;
    }

    private JsonObject newUser() {
        int id = 1000;
        for (JsonElement u : arr("users")) {
            id = Math.max(id, u.getAsJsonObject().get("id").getAsInt());
        }
        id++;
        JsonObject u = new JsonObject();
        u.addProperty("id", String.valueOf(id));
        u.addProperty("headimgurl", "img/u" + id + ".png");
        u.addProperty("grade", 1);
        u.addProperty("sex", "");
        u.addProperty("passport", "BQ" + id);
        u.addProperty("master", "");
        u.addProperty("phone", "");
        u.addProperty("paycode", String.valueOf(100000 + id));
        u.addProperty("wechart_pay_surpport", false);
        u.addProperty("token", UUID.randomUUID().toString());
        u.addProperty("balance", 0.0);
        for (String list : new String[]{"log", "favorites", "done", "withdrawals"}) {
            u.add(list, new JsonArray());
        }
        arr("users").add(u);
        return u;
    }

    /** The user as UserInfoS2C reads it; the token goes out as refresh_token. */
    private JsonObject userJson(JsonObject u) {
        JsonObject o = code(0);
        o.addProperty("errcode", 0);
        for (String f : new String[]{"id", "grade", "sex", "nickname", "passport", "master", "phone", "wechart_pay_surpport"}) {
            o.add(f, u.get(f));
        }
        String head = s(u, "headimgurl");
        o.addProperty("headimgurl", head.startsWith("http") ? head : url() + head);
        o.addProperty("ts", System.currentTimeMillis() / 1000);
        o.addProperty("refresh_token", s(u, "token"));
        return o;
    }

    private void credit(JsonObject u, double amount, String what) {
        u.addProperty("balance", money(u.get("balance").getAsDouble() + amount));
        JsonObject l = new JsonObject();
        l.addProperty("date", today());
        l.addProperty("amount", amount);
        l.addProperty("what", what);
        u.getAsJsonArray("log").add(l);
    }

    private static double money(double d) {
        return Math.round(d * 100) / 100.0;
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** True when version a is older than b, comparing dot-separated numbers ("1.0.2" < "1.0.10"). */
    private static boolean older(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(number(x, i), number(y, i));
            if (c != 0) {
                return c < 0;
            }
        }
        return false;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(str(s), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /** A real GIF or PNG for any name: a face on a colour taken from the name. */
    private byte[] image(String name) throws IOException {
        byte[] bytes = files.get(name);
        if (bytes == null) {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(name.hashCode() | 0x404040));
            g.fillRect(0, 0, 96, 96);
            g.setColor(Color.YELLOW);
            g.fillOval(12, 12, 72, 72);
            g.setColor(Color.BLACK);
            g.fillOval(32, 34, 8, 10);
            g.fillOval(56, 34, 8, 10);
            g.drawArc(30, 40, 36, 26, 200, 140);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, name.endsWith(".gif") ? "gif" : "png", out);
            bytes = out.toByteArray();
            files.put(name, bytes);
        }
        return bytes;
    }

    /** An APK-shaped zip over 16 KB (a manifest entry and 20 KB of filler). */
    private byte[] apk() throws IOException {
        byte[] bytes = files.get("apk");
        if (bytes == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write("<manifest/>".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("assets/filler.bin"));
            byte[] filler = new byte[20480];
            new Random(1).nextBytes(filler);
            zip.write(filler);
            zip.close();
            bytes = out.toByteArray();
            files.put("apk", bytes);
        }
        return bytes;
    }
}
