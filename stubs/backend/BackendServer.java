/*
 * Stand-in for the app's backend: the server behind every *.example host of the code, which cannot
 * be had. It answers the paths the client calls, on every host, routed by path, and
 * does the work in memory: SMS codes, users and tokens, goods, tasks and progress, orders,
 * addresses, uploads, show-orders and disciples. State starts from stubs/backend/seed.json.
 * The code's URLs stay as they are: stubs/hosts points their host names at this machine.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendServer {

    private static final String SEED_FILE = "stubs/backend/seed.json";
    private static final String HOSTS_FILE = "stubs/hosts";
    private static final String KEY_FILE = "target/backend-tls.p12";
    private static final String KEY_PASS = "changeit";

    private static HttpServer http;
    private static HttpsServer https;
    private static final SecureRandom random = new SecureRandom();
    private static byte[] placeholderPng;

    // State, rebuilt from the seed by load().
    private static JSONObject seed;
    private static JSONObject config;
    private static Map<Integer, JSONObject> goods;
    private static Map<Integer, JSONObject> tasks;
    private static Map<Integer, User> users;
    private static Map<String, String> smsCodes;
    private static Map<String, String> lastCodes;
    private static Map<Integer, UserGoods> userGoods;
    private static Map<String, UserTask> userTasks;
    private static Map<Integer, Address> addresses;
    private static Map<Integer, Shai> shais;
    private static Map<Integer, byte[]> uploads;
    private static Map<Integer, String> uploadTypes;
    private static List<Income> incomes;
    private static List<JSONObject> events;
    private static int nextUid, nextUgid, nextAddressId, nextShaiId, nextUploadKey;

    static class User {
        int uid, gender, master, bubble;
        String mobile, token = "", nick = "", head = "", birthday = "", hideData = "";
        String deviceToken = "", model = "", os = "", deviceId = "";
        long createTime, bindTime;
    }

    static class UserGoods {
        int id, uid, goodsId, status, expressType, shaiStatus;
        double progress;
        long createTime, orderTime;
        String propertyResult = "", receiverMobile = "", expressNum = "";
        JSONObject address;
        boolean baskState;
    }

    static class UserTask {
        int state, step, shareInviteNum, sunOkNum;
        double perc;
        long startTime, doneTime;
        String day = "";
    }

    static class Address {
        int id, uid, type;
        String name, mobile, province, city, county, location;
    }

    static class Shai {
        int id, uid, ugid, goodsId;
        String pids, address, awardName = "";
        long createTime, awardTime;
    }

    static class Income {
        int master;
        String mobile;
        long createTime;
        double price;
    }

    static class Reply {
        int code;
        String type;
        byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    // ---------------------------------------------------------------- public API

    /** Starts the server on 80 (http) and 443 (https) once; later calls do nothing. */
    public static synchronized void start() {
        if (http != null) {
            return;
        }
        try {
            load();
            InetAddress address = InetAddress.getByName(System.getProperty("backend.address", "127.0.0.1"));
            ThreadFactory daemons = new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "backend");
                    t.setDaemon(true);
                    return t;
                }
            };
            HttpHandler handler = new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            };
            SSLContext tls = tls();
            http = HttpServer.create(new InetSocketAddress(address, 80), 0);
            http.createContext("/", handler);
            http.setExecutor(Executors.newCachedThreadPool(daemons));
            https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", handler);
            https.setExecutor(Executors.newCachedThreadPool(daemons));
            http.start();
            https.start();
        } catch (Exception e) {
            http = null;
            throw new RuntimeException("backend stand-in failed to start", e);
        }
    }

    /** Puts every state back to the seed. */
    public static synchronized void reset() {
        try {
            load();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The last SMS code sent to this phone (as the user reads it from the SMS), or null. */
    public static synchronized String lastSmsCode(String phone) {
        return lastCodes == null ? null : lastCodes.get(phone);
    }

    /** What the shop's staff does: ships a placed physical order (status 150/160 becomes 170). */
    public static synchronized boolean shipOrder(int ugid) {
        UserGoods ug = userGoods.get(ugid);
        if (ug == null || (ug.status != 150 && ug.status != 160) || goods.get(ug.goodsId).optInt("virtual") != 0) {
            return false;
        }
        ug.status = 170;
        ug.expressType = 1;
        ug.expressNum = "SF" + (1000000000L + ugid);
        return true;
    }

    /** What the publisher does: releases a new app version (force: it must be installed). */
    public static synchronized void publishVersion(int versionCode, String versionName, String desc, boolean force) throws Exception {
        seed.getJSONObject("version").put("versionCode", versionCode).put("versionName", versionName).put("desc", desc).put("force", force);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("backend stand-in listening on " + System.getProperty("backend.address", "127.0.0.1") + ":80 and :443");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- seed

    private static void load() throws Exception {
        seed = new JSONObject(new String(Files.readAllBytes(new File(SEED_FILE).toPath()), "UTF-8"));
        config = seed.getJSONObject("config");
        long now = System.currentTimeMillis();
        goods = new LinkedHashMap<Integer, JSONObject>();
        JSONArray arr = seed.getJSONArray("goods");
        for (int i = 0; i < arr.length(); i++) {
            goods.put(arr.getJSONObject(i).getInt("id"), arr.getJSONObject(i));
        }
        tasks = new LinkedHashMap<Integer, JSONObject>();
        arr = seed.getJSONArray("tasks");
        for (int i = 0; i < arr.length(); i++) {
            tasks.put(arr.getJSONObject(i).getInt("id"), arr.getJSONObject(i));
        }
        users = new LinkedHashMap<Integer, User>();
        nextUid = 10001;
        arr = seed.getJSONArray("users");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject j = arr.getJSONObject(i);
            User u = new User();
            u.uid = j.getInt("uid");
            u.mobile = j.getString("mobile");
            u.nick = j.optString("nick");
            u.head = j.optString("head");
            u.gender = j.optInt("gender");
            u.master = j.optInt("master");
            u.bubble = j.optInt("bubble");
            u.createTime = now;
            users.put(u.uid, u);
            nextUid = Math.max(nextUid, u.uid + 1);
        }
        addresses = new LinkedHashMap<Integer, Address>();
        nextAddressId = 1;
        arr = seed.getJSONArray("addresses");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject j = arr.getJSONObject(i);
            Address a = new Address();
            a.id = j.getInt("id");
            a.uid = j.getInt("uid");
            fillAddress(a, j);
            addresses.put(a.id, a);
            nextAddressId = Math.max(nextAddressId, a.id + 1);
        }
        userGoods = new LinkedHashMap<Integer, UserGoods>();
        nextUgid = 1;
        arr = seed.getJSONArray("userGoods");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject j = arr.getJSONObject(i);
            UserGoods ug = new UserGoods();
            ug.id = j.getInt("id");
            ug.uid = j.getInt("uid");
            ug.goodsId = j.getInt("goodsId");
            ug.progress = j.optDouble("progress", 0);
            ug.status = j.optInt("status");
            ug.createTime = now - j.optLong("ago") * 1000;
            ug.orderTime = ug.status > 100 ? ug.createTime : 0;
            ug.expressType = j.optInt("expressType");
            ug.expressNum = j.optString("expressNum");
            ug.propertyResult = j.optString("propertyResult");
            ug.baskState = j.optBoolean("baskState");
            ug.shaiStatus = j.optInt("shaiStatus");
            if (j.has("addressId")) {
                ug.address = addressJson(addresses.get(j.getInt("addressId")));
            }
            userGoods.put(ug.id, ug);
            nextUgid = Math.max(nextUgid, ug.id + 1);
        }
        shais = new LinkedHashMap<Integer, Shai>();
        nextShaiId = 1;
        arr = seed.getJSONArray("shai");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject j = arr.getJSONObject(i);
            Shai s = new Shai();
            s.id = j.getInt("id");
            s.uid = j.getInt("uid");
            s.ugid = j.getInt("ugid");
            s.goodsId = j.getInt("goodsId");
            s.pids = j.getString("pids");
            s.address = j.optString("address");
            s.createTime = now - j.optLong("ago") * 1000;
            s.awardName = j.optString("awardName");
            s.awardTime = s.awardName.length() > 0 ? now - j.optLong("awardAgo") * 1000 : 0;
            shais.put(s.id, s);
            nextShaiId = Math.max(nextShaiId, s.id + 1);
        }
        events = new ArrayList<JSONObject>();
        arr = seed.getJSONArray("marquee");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject j = new JSONObject(arr.getJSONObject(i).toString());
            j.put("doneTime", now - j.optLong("ago") * 1000);
            j.remove("ago");
            events.add(j);
        }
        smsCodes = new HashMap<String, String>();
        lastCodes = new HashMap<String, String>();
        userTasks = new HashMap<String, UserTask>();
        uploads = new HashMap<Integer, byte[]>();
        uploadTypes = new HashMap<Integer, String>();
        incomes = new ArrayList<Income>();
        nextUploadKey = 10001;
    }

    // ---------------------------------------------------------------- TLS

    private static SSLContext tls() throws Exception {
        File keyFile = new File(KEY_FILE);
        if (!keyFile.exists()) {
            keyFile.getAbsoluteFile().getParentFile().mkdirs();
            StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
            for (String line : Files.readAllLines(new File(HOSTS_FILE).toPath())) {
                String[] names = line.replaceAll("#.*", "").trim().split("\\s+");
                for (int i = 1; i < names.length; i++) {
                    san.append(",dns:").append(names[i]);
                }
            }
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "backend", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=backend stand-in", "-ext", san.toString(),
                    "-storetype", "PKCS12", "-keystore", keyFile.getPath(), "-storepass", KEY_PASS, "-keypass", KEY_PASS)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        System.setProperty("javax.net.ssl.trustStore", keyFile.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", KEY_PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keyFile);
        try {
            store.load(in, KEY_PASS.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, KEY_PASS.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // The default context may already exist in this JVM; make it trust the key too.
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }

    // ---------------------------------------------------------------- HTTP

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getRawPath() == null ? "/" : uri.getRawPath();
            if (uri.getScheme() == null && uri.getRawAuthority() != null) {
                // "//v/address/default.json" parses as authority "v"
                path = "/" + uri.getRawAuthority() + path;
            }
            path = path.replaceAll("/{2,}", "/");
            Map<String, String> params = new HashMap<String, String>();
            parseForm(uri.getRawQuery(), params);
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] file = null;
            String fileType = null;
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                Object[] part = filePart(body, contentType);
                if (part != null) {
                    file = (byte[]) part[0];
                    fileType = (String) part[1];
                }
            } else if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, "UTF-8"), params);
            }
            if (!(exchange instanceof HttpsExchange) && (params.containsKey("token") || params.containsKey("mobile"))) {
                // Sessions and phone numbers are taken over https only.
                reply = new Reply(403, "text/plain; charset=utf-8", "https required".getBytes("UTF-8"));
            } else {
                synchronized (BackendServer.class) {
                    reply = route(path, params, file, fileType);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes("UTF-8"));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private static Reply route(String path, Map<String, String> p, byte[] file, String fileType) throws Exception {
        if (path.startsWith("/pic/") || path.matches("(?i).*\\.(png|jpe?g|gif|webp)$")) {
            return picture(path);
        }
        if (path.endsWith(".apk")) {
            // Any path ending in .apk gets the same few fixed text bytes, not an installable
            // Android package, so an update downloaded from here cannot be installed.
            return new Reply(200, "application/vnd.android.package-archive", "stand-in apk".getBytes("UTF-8"));
        }
        if (!path.endsWith(".json")) {
            return new Reply(200, "text/html; charset=utf-8", page(path, p).getBytes("UTF-8"));
        }
        Object json = api(path, p, file, fileType);
        if (json == null) {
            return new Reply(404, "application/json; charset=utf-8",
                    res(404, "no such path: " + path, new JSONObject()).toString().getBytes("UTF-8"));
        }
        return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes("UTF-8"));
    }

    private static Object api(String path, Map<String, String> p, byte[] file, String fileType) throws Exception {
        switch (path) {
            case "/address/areas.json":
                return seed.getJSONArray("areas");
            case "/message/sendmsm.json":
                return sendSms(p);
            case "/usersecurity/login.json":
                return login(p);
            case "/user/init.json":
                return init(p);
            case "/app/version.json":
                return version(p);
            case "/placard/index.json":
                return res(200, "", new JSONObject().put("list", seed.getJSONArray("placards")));
            case "/goods/list.json":
                return goodsList(p);
            case "/goods/detail.json":
                JSONObject g = goods.get(num(p, "id"));
                return g == null ? res(404, "商品不存在", new JSONObject()) : res(200, "", g);
            case "/goodsclass/list.json":
                return res(200, "", seed.getJSONArray("classes"));
            case "/marquee/list.json":
                return res(200, "", new JSONObject().put("list", new JSONArray(page(events, 1, num(p, "size", 5)))));
            case "/usergoods/index.json":
                return taskPage(auth(p), p);
            case "/shai/goodsShowList.json":
                return goodsShows(p);
            case "/shai/newindex.json":
                return newShows(p);
            case "/shaiaward/list.json":
                return awardShows(p);
            case "/save.json":
                return upload(file, fileType);
        }
        if (!path.startsWith("/v/")) {
            return null;
        }
        User u = auth(p);
        if (u == null) {
            return res(401, "请重新登录", path.equals("/v/address/list.json") ? new JSONArray() : new JSONObject());
        }
        switch (path) {
            case "/v/user/detail.json":
                return res(200, "", userJson(u));
            case "/v/user/update.json":
                return updateUser(u, p);
            case "/v/userinfo/save.json":
                u.birthday = str(p, "birthday");
                u.gender = num(p, "gender");
                return res(200, "保存成功", new JSONObject());
            case "/v/user/devicetoken.json":
                u.deviceToken = str(p, "deviceToken");
                return res(200, "", new JSONObject());
            case "/v/user/deviceinfo.json":
                u.model = str(p, "model");
                u.os = str(p, "os");
                u.deviceId = str(p, "deviceId");
                return res(200, "", new JSONObject());
            case "/v/usergoods/cancel.json":
                return cancelGoods(u, p);
            case "/v/task/start.json":
                return startTask(u, p);
            case "/v/task/submit.json":
                return submitTask(u, p);
            case "/v/task/canceltaskv2.json":
                return cancelTask(u, p);
            case "/v/usergoods/preorder.json":
                return preorder(u, p);
            case "/v/usergoods/commitorder.json":
                return commitOrder(u, p);
            case "/v/usergoods/commitbillorder.json":
                return commitBill(u, p);
            case "/v/usergoods/orderlist.json":
                return orders(u, p, false);
            case "/v/shai/start.json":
                return orders(u, p, true);
            case "/v/usergoods/confirmreceive.json":
                return confirmReceive(u, p);
            case "/v/address/list.json":
                return addressList(u, p);
            case "/v/address/add.json":
                return saveAddress(u, p, null);
            case "/v/address/update.json":
                Address a = addresses.get(num(p, "id"));
                return a == null || a.uid != u.uid ? res(404, "地址不存在", new JSONObject()) : saveAddress(u, p, a);
            case "/v/address/delete.json":
                return deleteAddress(u, p);
            case "/v/address/default.json":
                Address d = addresses.get(num(p, "id"));
                if (d == null || d.uid != u.uid) {
                    return res(404, "地址不存在", new JSONObject());
                }
                makeDefault(d);
                return res(200, "设置成功", new JSONObject());
            case "/v/shai/pub.json":
                return publishShow(u, p);
            case "/v/shai/share.json":
                return shareShow(u, p);
            case "/v/userextend/detail.json":
                return discipleDetail(u, p);
            case "/v/userextend/history.json":
                return discipleHistory(u, p);
        }
        return null;
    }

    // ---------------------------------------------------------------- account

    private static JSONObject sendSms(Map<String, String> p) throws Exception {
        String mobile = str(p, "mobile");
        if (!mobile.matches("\\d{11}")) {
            return res(400, "手机号码不正确", new JSONObject());
        }
        // The code is only kept in memory for login and for lastSmsCode. Unlike a real SMS
        // service, this stub sends no message to the phone, yet it still replies with success.
        String code = String.valueOf(100000 + random.nextInt(900000));
        smsCodes.put(mobile, code);
        lastCodes.put(mobile, code);
        return res(200, "验证码已发送", new JSONObject());
    }

    private static JSONObject login(Map<String, String> p) throws Exception {
        String mobile = str(p, "mobile");
        String code = smsCodes.get(mobile);
        if (code == null || !code.equals(str(p, "code"))) {
            return res(400, "验证码错误", new JSONObject());
        }
        smsCodes.remove(mobile);
        User u = null;
        for (User x : users.values()) {
            if (x.mobile.equals(mobile)) {
                u = x;
            }
        }
        if (u == null) {
            u = new User();
            u.uid = nextUid++;
            u.mobile = mobile;
            u.createTime = System.currentTimeMillis();
            users.put(u.uid, u);
        }
        u.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        if (u.hideData.length() == 0) {
            u.hideData = "HD" + u.uid;
        }
        return res(200, "登录成功", userJson(u).put("hideData", u.hideData));
    }

    private static User auth(Map<String, String> p) {
        User u = users.get(num(p, "uid"));
        return u != null && u.token.length() > 0 && u.token.equals(p.get("token")) ? u : null;
    }

    private static JSONObject userJson(User u) throws Exception {
        return new JSONObject().put("uid", String.valueOf(u.uid)).put("token", u.token).put("nick", u.nick)
                .put("head", u.head).put("mobile", u.mobile);
    }

    private static JSONObject init(Map<String, String> p) throws Exception {
        User u = auth(p);
        if (u == null) {
            return res(401, "请重新登录", null);
        }
        UserGoods active = active(u);
        JSONObject a = new JSONObject();
        a.put("areaVesion", config.getInt("areaVersion"));
        a.put("serviceQQ", config.getString("serviceQQ"));
        a.put("goodsId", active == null ? 0 : active.goodsId);
        a.put("userGoodsId", active == null ? 0 : active.id);
        a.put("bubbleCount", u.bubble);
        a.put("existUserInfo", u.gender > 0);
        a.put("tangguo", config.getBoolean("tangguo"));
        a.put("percentDouble", active == null ? 0 : active.progress);
        a.put("userTaskCreateTime", active == null ? 0 : active.createTime);
        a.put("emulatorModels", config.getJSONArray("emulatorModels"));
        a.put("webHost", config.getString("webHost"));
        a.put("expressTypes", config.getJSONObject("expressTypes"));
        return res(200, "", a);
    }

    private static JSONObject version(Map<String, String> p) throws Exception {
        JSONObject v = seed.getJSONObject("version");
        int status = num(p, "v") >= v.getInt("versionCode") ? 1 : v.optBoolean("force") ? 3 : 2;
        return res(200, "", new JSONObject().put("status", status).put("versionName", v.getString("versionName"))
                .put("url", v.getString("url")).put("desc", v.getString("desc")));
    }

    private static JSONObject updateUser(User u, Map<String, String> p) throws Exception {
        if (p.containsKey("nick")) {
            if (str(p, "nick").length() > 10) {
                return res(400, "昵称不能超过10个字", new JSONObject());
            }
            u.nick = str(p, "nick");
        }
        if (num(p, "head") > 0) {
            u.head = String.valueOf(num(p, "head"));
        }
        return res(200, "修改成功", new JSONObject());
    }

    // ---------------------------------------------------------------- goods

    private static JSONObject goodsList(Map<String, String> p) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        int classId = num(p, "goodsclassid");
        for (JSONObject g : goods.values()) {
            if (g.optInt("status") != 20 && (classId <= 0 || g.optInt("classId") == classId)) {
                list.add(g);
            }
        }
        if ("2".equals(p.get("sort"))) {
            Collections.sort(list, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return b.optInt("saleCount") - a.optInt("saleCount");
                }
            });
        }
        return res(200, "", new JSONObject().put("list", new JSONArray(page(list, num(p, "pageno", 1), num(p, "pagesize", 10)))));
    }

    // ---------------------------------------------------------------- tasks and progress

    /** The user's user-goods in progress (status 0), or null. */
    private static UserGoods active(User u) {
        for (UserGoods ug : userGoods.values()) {
            if (ug.uid == u.uid && ug.status == 0) {
                return ug;
            }
        }
        return null;
    }

    /** The user's user-goods for this goods (status 0 or 100); claims it when the user has none active. */
    private static UserGoods claim(User u, JSONObject g, boolean create) {
        for (UserGoods ug : userGoods.values()) {
            if (ug.uid == u.uid && ug.goodsId == g.optInt("id") && (ug.status == 0 || ug.status == 100)) {
                return ug;
            }
        }
        if (!create || active(u) != null || g.optInt("stock") <= 0 || g.optInt("status") == 15 || g.optInt("status") == 20) {
            return null;
        }
        UserGoods ug = new UserGoods();
        ug.id = nextUgid++;
        ug.uid = u.uid;
        ug.goodsId = g.optInt("id");
        ug.createTime = System.currentTimeMillis();
        userGoods.put(ug.id, ug);
        return ug;
    }

    private static UserTask userTask(UserGoods ug, JSONObject t) {
        String key = ug.id + ":" + t.optInt("id");
        UserTask ut = userTasks.get(key);
        if (ut == null) {
            ut = new UserTask();
            userTasks.put(key, ut);
        }
        if (t.optBoolean("daily") && ut.state == 20 && !today().equals(ut.day)) {
            ut.state = 0;
        }
        if (ut.step == 2 && !today().equals(ut.day)) {
            ut.step = 3;
        }
        return ut;
    }

    private static boolean appliesTo(JSONObject t, int goodsId) {
        return t.optInt("goodsId") == 0 || t.optInt("goodsId") == goodsId;
    }

    private static JSONObject taskPage(User u, Map<String, String> p) throws Exception {
        JSONObject g = goods.get(num(p, "goodsid"));
        if (g == null) {
            return res(404, "商品不存在", new JSONObject());
        }
        UserGoods ug = u == null ? null : claim(u, g, true);
        double progress = ug == null ? 0 : ug.progress;
        double predicted = progress;
        int left = 0;
        JSONArray list = new JSONArray();
        for (JSONObject t : tasks.values()) {
            if (!appliesTo(t, g.optInt("id"))) {
                continue;
            }
            UserTask ut = ug == null ? new UserTask() : userTask(ug, t);
            JSONObject j = new JSONObject(t.toString());
            j.put("taskState", ut.state);
            j.put("step", ut.step);
            j.put("perc", ut.perc);
            j.put("shareInviteNum", ut.shareInviteNum);
            j.put("sunOkNum", ut.sunOkNum);
            j.put("everyDayTime", t.optBoolean("daily") && ut.state == 20 ? nextMidnight() : 0);
            list.put(j);
            if (ut.state == 10) {
                predicted += t.optDouble("percentageDouble");
            } else if (ut.state == 0) {
                left++;
            }
        }
        predicted = Math.min(100, round2(predicted));
        JSONObject a = new JSONObject();
        a.put("predict", left);
        a.put("completeProgress", (int) progress);
        a.put("completeProgressDouble", progress);
        a.put("predictCompleteProgress", (int) predicted);
        a.put("predictCompleteProgressDouble", predicted);
        a.put("receiverMobile", ug != null && ug.receiverMobile.length() > 0 ? ug.receiverMobile : u == null ? "" : u.mobile);
        a.put("taskModelList", list);
        if (ug != null) {
            a.put("userGoodsModel", new JSONObject(g.toString()).put("id", ug.id));
        }
        a.put("goodsModel", g);
        return res(200, "", a);
    }

    private static JSONObject startTask(User u, Map<String, String> p) throws Exception {
        JSONObject none = new JSONObject();
        JSONObject t = tasks.get(num(p, "taskid"));
        int goodsId = num(p, "goodsid");
        if (t == null || (goodsId > 0 && !appliesTo(t, goodsId))) {
            return res(403, "任务已下架", none);
        }
        int type = t.optInt("typeId");
        boolean extend = "1".equals(p.get("extend"));
        if (extend && goodsId <= 0) {
            JSONObject refused = bindMaster(u, p.get("otheruid"));
            return refused != null ? refused : res(200, "拜师成功", none);
        }
        JSONObject g = goods.get(goodsId);
        if (g == null) {
            return res(403, "商品不存在", none);
        }
        UserGoods ug = claim(u, g, true);
        if (ug == null) {
            return active(u) != null ? res(420, "您已有正在领取的商品，请先完成或放弃", none) : res(411, "商品已抢光", none);
        }
        if (ug.status != 0) {
            return res(420, "该商品进度已满，请去领取", none);
        }
        UserTask ut = userTask(ug, t);
        if (ut.state == 20) {
            return res(420, type == 7 ? "今天已经签到过了" : "任务已完成", none);
        }
        if (ut.state == 10) {
            if (type == 8) {
                return res(200, "继续邀请好友", new JSONObject().put("ugid", String.valueOf(ug.id)));
            }
            if (type == 14) {
                return res(200, "继续晒单", none);
            }
            if (type == 11 && ut.step == 1 && "1".equals(p.get("otheruid"))) {
                ut.step = 2;
                ut.day = today();
                return res(200, "试用成功，请明天再来", none);
            }
            return res(420, "任务已开始", none);
        }
        if (t.optInt("stock") <= 0) {
            return res(411, "库存不足", none);
        }
        if (type == 9 || extend) {
            JSONObject refused = bindMaster(u, p.get("otheruid"));
            if (refused != null) {
                return refused;
            }
        }
        t.put("stock", t.optInt("stock") - 1);
        if (type == 7 || type == 9 || type == 10 || type == 12) {
            complete(u, ug, t, ut);
            return res(200, "任务完成，进度+" + t.optDouble("percentageDouble") + "%", none);
        }
        ut.state = 10;
        ut.startTime = System.currentTimeMillis();
        if (type == 11) {
            ut.step = 1;
        }
        return res(200, "任务已开始", type == 8 ? new JSONObject().put("ugid", String.valueOf(ug.id)) : none);
    }

    private static JSONObject submitTask(User u, Map<String, String> p) throws Exception {
        JSONObject none = new JSONObject();
        JSONObject t = tasks.get(num(p, "taskid"));
        JSONObject g = goods.get(num(p, "goodsid"));
        if (t == null || g == null || !appliesTo(t, g.optInt("id"))) {
            return res(403, "任务已下架", none);
        }
        UserGoods ug = claim(u, g, false);
        UserTask ut = ug == null || ug.status != 0 ? null : userTask(ug, t);
        if (ut == null || ut.state != 10) {
            return res(411, "任务还没有开始", none);
        }
        int type = t.optInt("typeId");
        if (type == 8 || type == 14) {
            return res(420, "该任务自动审核，无需提交", none);
        }
        if (type == 11 && ut.step != 3) {
            return res(420, "明天才可以提交哦", none);
        }
        if (t.optInt("screenshotStatus") == 1) {
            // The screenshot check only tests that the key was uploaded since the last load; the
            // image itself is never examined or compared.
            if (num(p, "targetPicId") <= 0) {
                return res(1, "未上传截图", none);
            }
            if (!uploads.containsKey(num(p, "targetPicId"))) {
                return res(2, "截图对比失败", none);
            }
        }
        if (type == 11) {
            ut.step = 4;
        }
        complete(u, ug, t, ut);
        return res(200, "任务完成，进度+" + t.optDouble("percentageDouble") + "%", none);
    }

    private static JSONObject cancelTask(User u, Map<String, String> p) throws Exception {
        JSONObject t = tasks.get(num(p, "taskid"));
        UserGoods ug = active(u);
        UserTask ut = t == null || ug == null ? null : userTask(ug, t);
        if (ut == null || ut.state != 10) {
            return res(411, "任务还没有开始", new JSONObject());
        }
        ut.state = 0;
        ut.step = 0;
        t.put("stock", t.optInt("stock") + 1);
        return res(200, "已放弃该任务", new JSONObject());
    }

    private static void complete(User u, UserGoods ug, JSONObject t, UserTask ut) throws Exception {
        double percent = t.optDouble("percentageDouble");
        ut.state = 20;
        ut.doneTime = System.currentTimeMillis();
        ut.day = today();
        addProgress(ug, percent);
        t.put("finishSum", t.optInt("finishSum") + 1);
        event(u, 1, goods.get(ug.goodsId).optString("shortName"), String.valueOf(t.optInt("typeId")), percent, t.optString("name"));
        User master = users.get(u.master);
        if (master != null) {
            Income income = new Income();
            income.master = master.uid;
            income.mobile = u.mobile;
            income.createTime = ut.doneTime;
            income.price = round2(percent * config.optDouble("masterPercent", 10) / 100);
            incomes.add(0, income);
            if (active(master) != null) {
                addProgress(active(master), income.price);
            }
        }
    }

    private static void addProgress(UserGoods ug, double percent) {
        ug.progress = Math.min(100, round2(ug.progress + percent));
        if (ug.progress >= 100 && ug.status == 0) {
            ug.status = 100;
        }
    }

    /** Makes u a disciple of the user whose uid is the invite code; returns the refusal or null. */
    private static JSONObject bindMaster(User u, String code) throws Exception {
        User m = users.get(toInt(code, 0));
        if (m == null || m == u || m.master == u.uid) {
            return res(403, "邀请码不存在", new JSONObject());
        }
        if (u.master != 0) {
            return res(420, "您已经填写过邀请码了", new JSONObject());
        }
        u.master = m.uid;
        u.bindTime = System.currentTimeMillis();
        // the master's invite task (type 8) earns its reward, up to its limit
        UserGoods mug = active(m);
        if (mug != null) {
            for (JSONObject t : tasks.values()) {
                if (t.optInt("typeId") == 8 && appliesTo(t, mug.goodsId)) {
                    UserTask ut = userTask(mug, t);
                    double cap = t.optInt("uplimit") > 0 ? t.optInt("uplimit") : 60;
                    double add = Math.min(t.optDouble("percentageDouble"), cap - ut.perc);
                    if (add > 0) {
                        ut.perc = round2(ut.perc + add);
                        ut.shareInviteNum++;
                        addProgress(mug, add);
                        if (ut.perc >= cap) {
                            ut.state = 20;
                        }
                    }
                    break;
                }
            }
        }
        return null;
    }

    private static JSONObject cancelGoods(User u, Map<String, String> p) throws Exception {
        UserGoods ug = userGoods.get(num(p, "ugid"));
        if (ug == null || ug.uid != u.uid || ug.status != 0) {
            return res(403, "没有可以放弃的商品", new JSONObject());
        }
        ug.status = -1;
        for (JSONObject t : tasks.values()) {
            UserTask ut = userTasks.remove(ug.id + ":" + t.optInt("id"));
            if (ut != null && ut.state == 10) {
                t.put("stock", t.optInt("stock") + 1);
            }
        }
        return res(200, "放弃成功", new JSONObject());
    }

    // ---------------------------------------------------------------- orders

    private static UserGoods owned(User u, Map<String, String> p) {
        UserGoods ug = userGoods.get(num(p, "ugid"));
        return ug != null && ug.uid == u.uid ? ug : null;
    }

    private static JSONObject preorder(User u, Map<String, String> p) throws Exception {
        UserGoods ug = owned(u, p);
        if (ug == null || ug.status != 100) {
            return res(403, "该商品不能下单", new JSONObject());
        }
        return res(200, "", new JSONObject(goods.get(ug.goodsId).toString()).put("id", ug.id));
    }

    private static JSONObject commitOrder(User u, Map<String, String> p) throws Exception {
        UserGoods ug = owned(u, p);
        JSONObject g = ug == null ? null : goods.get(ug.goodsId);
        if (ug == null || ug.status != 100 || g.optInt("virtual") != 0) {
            return res(403, "该商品不能下单", new JSONObject());
        }
        Address a = addresses.get(num(p, "addressid"));
        if (a == null || a.uid != u.uid) {
            return res(404, "收货地址不存在", new JSONObject());
        }
        StringBuilder result = new StringBuilder();
        for (int i = 1; i <= 2; i++) {
            JSONArray values = g.optJSONArray("propertyValuesArray" + i);
            String value = str(p, "propertyvalue" + i);
            if (values != null && values.length() > 0) {
                boolean known = false;
                for (int k = 0; k < values.length(); k++) {
                    known |= values.optString(k).equals(value);
                }
                if (!known) {
                    return res(410, "请选择" + g.optString("propertyName" + i), new JSONObject());
                }
                result.append(result.length() > 0 ? " " : "").append(g.optString("propertyName" + i)).append(":").append(value);
            }
        }
        if (g.optInt("stock") <= 0) {
            return res(411, "库存不足", new JSONObject());
        }
        place(u, ug, g);
        ug.status = 150;
        ug.address = addressJson(a);
        ug.propertyResult = result.toString();
        int orderNum = 0;
        for (UserGoods x : userGoods.values()) {
            if (x.status == 150 && x.orderTime <= ug.orderTime) {
                orderNum++;
            }
        }
        return res(200, "提交订单成功", new JSONObject().put("orderNum", orderNum));
    }

    private static JSONObject commitBill(User u, Map<String, String> p) throws Exception {
        UserGoods ug = owned(u, p);
        JSONObject g = ug == null ? null : goods.get(ug.goodsId);
        if (ug == null || ug.status != 100 || g.optInt("virtual") != 1) {
            return res(403, "该商品不能充值", new JSONObject());
        }
        if (!str(p, "mobile").matches("\\d{11}")) {
            return res(400, "手机号码不正确", new JSONObject());
        }
        if (g.optInt("stock") <= 0) {
            return res(411, "库存不足", new JSONObject());
        }
        place(u, ug, g);
        ug.receiverMobile = str(p, "mobile");
        ug.status = 170;
        return res(200, "充值成功", new JSONObject());
    }

    private static void place(User u, UserGoods ug, JSONObject g) throws Exception {
        g.put("stock", g.optInt("stock") - 1);
        g.put("saleCount", g.optInt("saleCount") + 1);
        ug.orderTime = System.currentTimeMillis();
        u.bubble++;
        event(u, 0, g.optString("shortName"), "", 0, "");
    }

    private static JSONObject orders(User u, Map<String, String> p, boolean bask) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        List<UserGoods> mine = new ArrayList<UserGoods>(userGoods.values());
        Collections.reverse(mine);
        for (UserGoods ug : mine) {
            JSONObject g = goods.get(ug.goodsId);
            boolean basket = ug.status >= 170 && g.optInt("virtual") == 0 && !ug.baskState;
            if (ug.uid == u.uid && ug.status >= 100 && (!bask || basket)) {
                list.add(new JSONObject().put("id", ug.id).put("goodsId", ug.goodsId).put("name", g.optString("name"))
                        .put("icon", g.optString("icon")).put("officialPrice", g.optInt("officialPrice"))
                        .put("orderTime", ug.orderTime > 0 ? ug.orderTime : ug.createTime).put("status", ug.status)
                        .put("virtual", g.optInt("virtual")).put("propertyResult", ug.propertyResult)
                        .put("expressType", ug.expressType).put("expressNum", ug.expressNum)
                        .put("receiverMobile", ug.receiverMobile).put("baskState", ug.baskState).put("shaiStatus", ug.shaiStatus));
            }
        }
        JSONObject a = new JSONObject().put("orderModelList", new JSONArray(page(list, num(p, "pageno", 1), num(p, "pagesize", 20))));
        return bask && list.isEmpty() ? res(500, "当前没有可以晒的订单", a) : res(200, "", a);
    }

    private static JSONObject confirmReceive(User u, Map<String, String> p) throws Exception {
        UserGoods ug = owned(u, p);
        if (ug == null || ug.status != 170 || goods.get(ug.goodsId).optInt("virtual") != 0) {
            return res(403, "该订单不能确认收货", new JSONObject());
        }
        ug.status = 180;
        u.bubble = Math.max(0, u.bubble - 1);
        return res(200, "确认收货成功", new JSONObject().put("bubbleCount", u.bubble));
    }

    // ---------------------------------------------------------------- addresses

    private static List<Address> addressesOf(User u) {
        List<Address> list = new ArrayList<Address>();
        for (Address a : addresses.values()) {
            if (a.uid == u.uid) {
                list.add(a.type == 1 ? 0 : list.size(), a);
            }
        }
        return list;
    }

    private static JSONObject addressJson(Address a) throws Exception {
        return new JSONObject().put("id", a.id).put("name", a.name).put("mobile", a.mobile).put("province", a.province)
                .put("city", a.city).put("county", a.county).put("location", a.location).put("type", a.type);
    }

    private static void fillAddress(Address a, JSONObject j) {
        a.name = j.optString("name");
        a.mobile = j.optString("mobile");
        a.province = j.optString("province");
        a.city = j.optString("city");
        a.county = j.optString("county");
        a.location = j.optString("location");
        a.type = j.optInt("type");
    }

    private static void makeDefault(Address d) {
        for (Address a : addresses.values()) {
            if (a.uid == d.uid) {
                a.type = a == d ? 1 : 0;
            }
        }
    }

    private static JSONObject addressList(User u, Map<String, String> p) throws Exception {
        JSONArray list = new JSONArray();
        for (Address a : page(addressesOf(u), num(p, "pageno", 1), num(p, "pagesize", 0))) {
            list.put(addressJson(a));
        }
        return res(200, "", list);
    }

    private static JSONObject saveAddress(User u, Map<String, String> p, Address a) throws Exception {
        if (a == null && addressesOf(u).size() >= 5) {
            return res(413, "最多添加5条地址", new JSONObject());
        }
        if (str(p, "name").trim().length() == 0 || !str(p, "mobile").matches("\\d{11}")
                || str(p, "province").length() == 0 || str(p, "location").trim().length() == 0) {
            return res(400, "地址信息不完整", new JSONObject());
        }
        boolean wasDefault = a != null && a.type == 1;
        if (a == null) {
            a = new Address();
            a.id = nextAddressId++;
            a.uid = u.uid;
            addresses.put(a.id, a);
        }
        JSONObject j = new JSONObject();
        for (String k : new String[] {"name", "mobile", "province", "city", "county", "location"}) {
            j.put(k, str(p, k));
        }
        fillAddress(a, j.put("type", num(p, "type")));
        if (a.type == 1 || addressesOf(u).size() == 1) {
            makeDefault(a);
        } else if (wasDefault) {
            promoteNewest(u);
        }
        return res(200, "保存成功", new JSONObject());
    }

    private static void promoteNewest(User u) {
        Address newest = null;
        for (Address a : addresses.values()) {
            if (a.uid == u.uid && a.type == 0) {
                newest = a;
            }
        }
        if (newest != null) {
            makeDefault(newest);
        }
    }

    private static JSONObject deleteAddress(User u, Map<String, String> p) throws Exception {
        List<Address> gone = new ArrayList<Address>();
        for (String id : str(p, "ids").split(",")) {
            Address a = addresses.get(toInt(id.trim(), 0));
            if (a == null || a.uid != u.uid) {
                return res(404, "地址不存在", new JSONObject());
            }
            gone.add(a);
        }
        boolean hadDefault = false;
        for (Address a : gone) {
            hadDefault |= a.type == 1;
            addresses.remove(a.id);
        }
        if (hadDefault) {
            promoteNewest(u);
        }
        return res(200, "删除成功", new JSONObject());
    }

    // ---------------------------------------------------------------- uploads and show-orders

    private static JSONObject upload(byte[] file, String fileType) throws Exception {
        if (file == null || file.length == 0) {
            return res(400, "没有文件", new JSONObject());
        }
        int key = nextUploadKey++;
        uploads.put(key, file);
        uploadTypes.put(key, fileType == null ? "image/jpeg" : fileType);
        return res(200, "", new JSONObject().put("key", key));
    }

    private static JSONObject showJson(Shai s) throws Exception {
        User u = users.get(s.uid);
        JSONObject g = goods.get(s.goodsId);
        return new JSONObject().put("id", s.id).put("createTime", s.createTime)
                .put("shaiIcon", toInt(s.pids.split(",")[0], 0)).put("address", s.address)
                .put("num", s.pids.split(",").length).put("userHead", toInt(u.head, 0)).put("userName", u.nick)
                .put("mobile", u.mobile).put("shortName", g.optString("shortName")).put("goodsIcon", g.optInt("icon"))
                .put("goodsName", g.optString("name")).put("goodsId", s.goodsId)
                .put("price", g.optInt("officialPrice") / 100.0).put("pids", s.pids)
                .put("awardName", s.awardName).put("awardTime", s.awardTime);
    }

    private static List<Shai> newestShows() {
        List<Shai> list = new ArrayList<Shai>(shais.values());
        Collections.sort(list, new Comparator<Shai>() {
            @Override
            public int compare(Shai a, Shai b) {
                return a.createTime == b.createTime ? b.id - a.id : a.createTime > b.createTime ? -1 : 1;
            }
        });
        return list;
    }

    private static JSONArray showArray(List<Shai> list) throws Exception {
        JSONArray arr = new JSONArray();
        for (Shai s : list) {
            arr.put(showJson(s));
        }
        return arr;
    }

    private static JSONObject goodsShows(Map<String, String> p) throws Exception {
        List<Shai> list = new ArrayList<Shai>();
        for (Shai s : newestShows()) {
            if (s.goodsId == num(p, "goodsId")) {
                list.add(s);
            }
        }
        return res(200, "", new JSONObject().put("title", config.getString("showTitle"))
                .put("titleUrl", config.getString("showTitleUrl"))
                .put("list", showArray(page(list, num(p, "pageno", 1), num(p, "pagesize", 10)))));
    }

    private static JSONObject newShows(Map<String, String> p) throws Exception {
        List<Shai> all = newestShows();
        long lastTime = toLong(p.get("lasttime"));
        int lastId = num(p, "lastid");
        int newCount = 0;
        List<Shai> older = new ArrayList<Shai>();
        boolean past = false;
        for (Shai s : all) {
            if (s.createTime > lastTime) {
                newCount++;
            }
            // the page after lastid: the items that follow it in the newest-first list
            if (past) {
                older.add(s);
            }
            past = past || (lastId > 0 && s.id == lastId);
        }
        int size = num(p, "pagesize", 20);
        List<Shai> list = lastId > 0 ? page(older, 1, size) : page(all, num(p, "pageno", 1), size);
        return res(200, "", new JSONObject().put("title", config.getString("showTitle"))
                .put("titleUrl", config.getString("showTitleUrl")).put("newCount", newCount).put("list", showArray(list)));
    }

    private static JSONObject awardShows(Map<String, String> p) throws Exception {
        List<Shai> list = new ArrayList<Shai>();
        for (Shai s : newestShows()) {
            if (s.awardName.length() > 0) {
                list.add(s);
            }
        }
        return res(200, "", new JSONObject().put("title", config.getString("awardTitle"))
                .put("titleUrl", config.getString("awardTitleUrl")).put("count", list.size())
                .put("list", showArray(page(list, num(p, "pageno", 1), num(p, "pagesize", 10)))));
    }

    private static JSONObject publishShow(User u, Map<String, String> p) throws Exception {
        UserGoods ug = owned(u, p);
        if (ug == null || ug.status < 170 || goods.get(ug.goodsId).optInt("virtual") != 0 || ug.baskState) {
            return res(403, "该订单不能晒单", new JSONObject());
        }
        String pids = str(p, "pids").replaceAll("^,+|,+$", "");
        if (!pids.matches("\\d+(,\\d+){0,8}")) {
            return res(400, "请上传1到9张图片", new JSONObject());
        }
        Shai s = new Shai();
        s.id = nextShaiId++;
        s.uid = u.uid;
        s.ugid = ug.id;
        s.goodsId = ug.goodsId;
        s.pids = pids;
        s.address = ug.address == null ? "" : ug.address.optString("city");
        s.createTime = System.currentTimeMillis();
        shais.put(s.id, s);
        ug.baskState = true;
        ug.shaiStatus = 10;
        // a running show-order task (type 14) of the commodity in progress is done by this
        UserGoods current = active(u);
        for (JSONObject t : tasks.values()) {
            UserTask ut = current == null || t.optInt("typeId") != 14 ? null : userTasks.get(current.id + ":" + t.optInt("id"));
            if (ut != null && ut.state == 10) {
                ut.sunOkNum++;
                complete(u, current, t, ut);
            }
        }
        return res(200, "发布成功", new JSONObject().put("shaiId", s.id));
    }

    private static JSONObject shareShow(User u, Map<String, String> p) throws Exception {
        UserGoods ug = owned(u, p);
        for (Shai s : shais.values()) {
            if (ug != null && s.ugid == ug.id) {
                return res(200, "", new JSONObject().put("shai", new JSONObject().put("id", s.id).put("shaiIcon", s.pids.split(",")[0])));
            }
        }
        return res(404, "晒单不存在", new JSONObject().put("shai", new JSONObject()));
    }

    // ---------------------------------------------------------------- disciples

    private static JSONObject discipleDetail(User u, Map<String, String> p) throws Exception {
        List<User> kids = new ArrayList<User>();
        for (User x : users.values()) {
            if (x.master == u.uid) {
                kids.add(0, x);
            }
        }
        double amount = 0;
        for (Income i : incomes) {
            amount += i.master == u.uid ? i.price : 0;
        }
        String inviteTaskId = "";
        for (JSONObject t : tasks.values()) {
            if (t.optInt("typeId") == 9 && inviteTaskId.length() == 0) {
                inviteTaskId = String.valueOf(t.optInt("id"));
            }
        }
        JSONArray list = new JSONArray();
        for (User x : page(kids, num(p, "pageno", 1), num(p, "pagesize", 10))) {
            list.put(new JSONObject().put("uid", String.valueOf(x.uid)).put("nick", x.nick).put("mobile", x.mobile)
                    .put("head", x.head).put("createTime", x.bindTime));
        }
        JSONObject a = new JSONObject();
        a.put("total", kids.size());
        a.put("amount", round2(amount));
        a.put("childNum", kids.size());
        a.put("desc", config.getString("discipleDesc"));
        a.put("url", config.getString("discipleUrl"));
        a.put("inviteTaskId", inviteTaskId);
        a.put("inviteUrl", config.getString("inviteUrl"));
        a.put("memberGroupId", u.master == 0 ? 0 : 100000L + u.master);
        a.put("adminGroupId", kids.isEmpty() ? 0 : 100000L + u.uid);
        a.put("list", list);
        return res(200, "", a);
    }

    private static JSONObject discipleHistory(User u, Map<String, String> p) throws Exception {
        List<Income> mine = new ArrayList<Income>();
        for (Income i : incomes) {
            if (i.master == u.uid) {
                mine.add(i);
            }
        }
        JSONArray list = new JSONArray();
        for (Income i : page(mine, num(p, "pageno", 1), num(p, "pagesize", 10))) {
            list.put(new JSONObject().put("mobile", i.mobile).put("createTime", i.createTime).put("price", i.price));
        }
        return res(200, "", new JSONObject().put("list", list));
    }

    // ---------------------------------------------------------------- ticker, pages, pictures

    private static void event(User u, int purchaseType, String shortName, String taskTypeId, double percent, String taskName)
            throws Exception {
        events.add(0, new JSONObject().put("user", new JSONObject().put("uid", String.valueOf(u.uid)).put("nick", u.nick)
                .put("mobile", u.mobile)).put("doneTime", System.currentTimeMillis()).put("purchaseType", purchaseType)
                .put("shortName", shortName).put("taskTypeId", taskTypeId).put("percent", percent).put("taskName", taskName));
    }

    private static final Pattern SHARE_USER = Pattern.compile("/share/user/(\\d+)/show\\.html");
    private static final Pattern SHARE_GOODS = Pattern.compile("/share/goods/\\d+/(\\d+)/show\\.html");
    private static final Pattern SHARE_SHOW = Pattern.compile("/shai/share/(\\d+)");

    /** Plain HTML for the web pages that the app's WebViews and share links open. */
    private static String page(String path, Map<String, String> p) {
        String title = "0元购";
        String text = path;
        Matcher m;
        if ((m = SHARE_USER.matcher(path)).matches() || path.equals(URI.create(config.optString("inviteUrl")).getPath())) {
            String uid = m.matches() ? m.group(1) : str(p, "uid");
            title = "邀请你一起0元领商品";
            text = "邀请码：" + uid;
        } else if ((m = SHARE_GOODS.matcher(path)).matches() && goods.containsKey(toInt(m.group(1), 0))) {
            title = goods.get(toInt(m.group(1), 0)).optString("name");
            text = "0元包邮，做任务免费领取";
        } else if ((m = SHARE_SHOW.matcher(path)).matches() && shais.containsKey(toInt(m.group(1), 0))) {
            Shai s = shais.get(toInt(m.group(1), 0));
            title = "晒单：" + goods.get(s.goodsId).optString("name");
            text = "图片：" + s.pids;
        } else if (path.equals("/user/help")) {
            title = "收不到验证码？";
        } else if (path.equals("/user/agreement")) {
            title = "用户协议";
        } else if (path.endsWith("/faq.html")) {
            title = "常见问题";
        } else if (path.equals("/share/contact")) {
            title = "QQ交流群";
            text = config.optString("serviceQQ");
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text.replace("<", "&lt;") + "</p></body></html>";
    }

    /** /pic/{pid}...: the uploaded bytes for an upload key, otherwise (and for other image paths) a placeholder PNG. */
    private static Reply picture(String path) throws Exception {
        Matcher m = Pattern.compile("^/pic/(\\d+)").matcher(path);
        if (m.find() && uploads.containsKey(toInt(m.group(1), 0))) {
            int key = toInt(m.group(1), 0);
            return new Reply(200, uploadTypes.get(key), uploads.get(key));
        }
        // An image path with no matching upload gets one plain 16x16 PNG instead of the picture it
        // names. Because uploads start empty on every load, this includes every picture id in the
        // seed.
        if (placeholderPng == null) {
            placeholderPng = png(16, 16);
        }
        return new Reply(200, "image/png", placeholderPng);
    }

    private static byte[] png(int width, int height) throws IOException {
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = i % (1 + width * 3) == 0 ? 0 : (byte) 0xcc;
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(idat);
        z.write(raw);
        z.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes("US-ASCII"));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject res(int status, String message, Object attachment) throws Exception {
        return new JSONObject().put("status", status).put("message", message).put("attachment", attachment);
    }

    private static <T> List<T> page(List<T> list, int pageno, int pagesize) {
        if (pagesize <= 0) {
            return list;
        }
        int from = Math.max(0, (pageno - 1) * pagesize);
        return from >= list.size() ? new ArrayList<T>() : list.subList(from, Math.min(list.size(), from + pagesize));
    }

    private static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static int num(Map<String, String> p, String key) {
        return num(p, key, 0);
    }

    private static int num(Map<String, String> p, String key, int def) {
        return toInt(p.get(key), def);
    }

    private static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static double round2(double d) {
        return Math.round(d * 100) / 100.0;
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    private static long nextMidnight() {
        return LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Reads "a=1&b=2" leniently: %XX and '+' decoded as UTF-8, raw characters kept, bad escapes kept as they are. */
    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.length() > 0) {
                into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') {
                out.write(' ');
            } else {
                out.write(String.valueOf(c).getBytes("UTF-8"));
            }
        }
        return out.toString("UTF-8");
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The bytes and content type of the multipart part named "file", or null. */
    private static Object[] filePart(byte[] body, String contentType) throws IOException {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) {
            return null;
        }
        byte[] delimiter = ("--" + m.group(1)).getBytes("ISO-8859-1");
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int headStart = at + delimiter.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), headStart);
            int next = indexOf(body, ("\r\n--" + m.group(1)).getBytes("ISO-8859-1"), headStart);
            if (headEnd < 0 || next < 0) {
                return null;
            }
            String head = new String(body, headStart, headEnd - headStart, "UTF-8");
            if (head.matches("(?is).*name=\"file\".*")) {
                Matcher type = Pattern.compile("(?i)Content-Type:\\s*([^\\r\\n;]+)").matcher(head);
                byte[] data = new byte[next - headEnd - 4];
                System.arraycopy(body, headEnd + 4, data, 0, data.length);
                return new Object[] {data, type.find() ? type.group(1).trim() : null};
            }
            at = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
