/*
 * Stand-in for the app's server, which can't be had. A small working replacement written only from the
 * app's own calls (the URLs in com.nt.app.ymm.tools.Constant and the code that sends and reads them):
 * every endpoint under transport/api/, UPDATE/update.xml with the APK it names, and an SMS outbox
 * (GET /sms?phone=N) standing in for the user's phone. Accounts, codes, records and uploaded photos are
 * kept in memory (photos in a temp folder) and computed from what the app sends; areas, types, brands,
 * ads, factories, guides and demo accounts come from stubs/server/seed.json.
 * Replies are {code, msg, data}: 100 on success, 101 for an unknown user, 102 for other refusals.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * serve normalises each request first: a POST body without a charset is read as UTF-8, each
 * parameter keeps only its first value, trimmed, and file parts are regrouped by field. Paths
 * under transport/api/ go to api, which holds the instance's lock, as reset, share and photo do,
 * and turns a thrown Fail into a reply with its code. An unknown API name, like any unmatched
 * path, gets 404, and any other exception gets a 500 with its text. One counter, zeroed by reset,
 * numbers both records and stored uploads; record lists come newest first, PAGE to a page.
 */
public class FreightServer {

    static final int PAGE = 10;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Version that update.xml offers: the setting ymm.update.version, else 1.0, the app's own versionName. */
    public volatile String updateVersion = System.getProperty("ymm.update.version", "1.0");

    private final NanoHTTPD http;
    private final File uploads;
    private final byte[] placeholder;
    private final byte[] apk;
    private final Random random = new Random();

    private final Map<String, Area> areas = new LinkedHashMap<>();
    private final Map<String, String> vehicleTypes = new HashMap<>();
    private final Map<String, String> cargoTypes = new HashMap<>();
    private final Map<String, String> brands = new HashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<Record> records = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> outbox = new HashMap<>();
    private JsonObject seed;
    private int seq;

    static class Area {
        String id, name;
        double lat, lng;
        Area parent;
        List<Area> children = new ArrayList<>();

        /** Province, city and district ids, null past this area's own level. */
        String[] chain() {
            String[] ids = new String[3];
            int depth = 0;
            for (Area a = parent; a != null; a = a.parent) depth++;
            for (Area a = this; a != null; a = a.parent) ids[depth--] = a.id;
            return ids;
        }

        String label() {
            return (parent != null && !parent.name.equals(name) ? parent.name : "") + name;
        }
    }

    static class Account {
        String id, phone, password, type, auth, name, deposit, head, registDate;
        String idCardNo, carNo, carTypeId, carLen, carLoad, carBrandId, myear, portArea, comName, comAddr, comAreaId;
        Map<String, String> photos = new HashMap<>();
        transient boolean phoneChecked;
    }

    static class Record {
        String id, uid;
        boolean goods;
        long time;
        Map<String, String> p;
        List<String> imgs = new ArrayList<>();
    }

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public FreightServer(int port) throws IOException {
        uploads = Files.createTempDirectory("freight-uploads").toFile();
        uploads.deleteOnExit();
        placeholder = Files.readAllBytes(new File("stubs/server/placeholder.png").toPath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("README.txt"));
        zip.write("Stand-in APK served by the server stand-in.".getBytes(StandardCharsets.UTF_8));
        zip.close();
        apk = bytes.toByteArray();
        reset();
        http = new NanoHTTPD("127.0.0.1", port) {
            @Override
            public Response serve(IHTTPSession session) {
                return FreightServer.this.serve(session);
            }
        };
    }

    /** Starts a server on 127.0.0.1 (port 0: a free one) in daemon threads, for tests. */
    public static FreightServer start(int port) throws IOException {
        FreightServer server = new FreightServer(port);
        server.http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return server;
    }

    public static void main(String[] args) throws IOException {
        FreightServer server = new FreightServer(Integer.parseInt(args[0]));
        server.http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("Server stand-in listening at " + server.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getListeningPort() + "/";
    }

    /** Where the account's photo of that upload field is kept ("files/<name>"), or null: for tests. */
    public synchronized String photo(String phone, String field) {
        Account a = byPhone(phone);
        return a == null ? null : a.photos.get(field);
    }

    public void stop() {
        http.stop();
    }

    /** Drops every account, code, record and SMS made since the start and loads the seed again. */
    public synchronized void reset() throws IOException {
        areas.clear();
        accounts.clear();
        records.clear();
        codes.clear();
        outbox.clear();
        seq = 0;
        try (InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/server/seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (JsonElement p : seed.getAsJsonArray("areas")) addArea(p.getAsJsonObject(), null);
        names(vehicleTypes, "vehicleTypes", "typeId", "typeName");
        names(cargoTypes, "cargoTypes", "typeId", "typeName");
        names(brands, "brands", "brandId", "brandName");
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            Account a = GSON.fromJson(e, Account.class);
            a.id = String.valueOf(1001 + accounts.size());
            accounts.put(a.id, a);
        }
        for (String kind : new String[]{"goods", "cars"}) {
            for (JsonElement e : seed.getAsJsonArray(kind)) {
                JsonObject o = e.getAsJsonObject();
                Map<String, String> p = new HashMap<>();
                for (Map.Entry<String, JsonElement> f : o.entrySet()) {
                    if (f.getValue().isJsonPrimitive()) p.put(f.getKey(), f.getValue().getAsString());
                }
                p.put(kind.equals("goods") ? "loadDateStr" : "freeDateStr", day(o.has("loadIn") ? o.get("loadIn").getAsInt() : o.get("freeIn").getAsInt()));
                Record r = addRecord(byPhone(p.get("owner")).id, kind.equals("goods"), p);
                r.time -= o.get("ago").getAsLong() * 3600000L;
                if (o.has("imgs")) for (JsonElement i : o.getAsJsonArray("imgs")) r.imgs.add(i.getAsString());
            }
        }
    }

    private void addArea(JsonObject o, Area parent) {
        Area a = new Area();
        a.id = o.get("id").getAsString();
        a.name = o.get("name").getAsString();
        a.parent = parent;
        if (o.has("lat")) {
            a.lat = o.get("lat").getAsDouble();
            a.lng = o.get("lng").getAsDouble();
        }
        areas.put(a.id, a);
        if (parent != null) parent.children.add(a);
        String kids = o.has("cities") ? "cities" : "districts";
        if (o.has(kids)) for (JsonElement c : o.getAsJsonArray(kids)) addArea(c.getAsJsonObject(), a);
    }

    private void names(Map<String, String> map, String list, String id, String name) {
        map.clear();
        for (JsonElement e : seed.getAsJsonArray(list)) {
            map.put(e.getAsJsonObject().get(id).getAsString(), e.getAsJsonObject().get(name).getAsString());
        }
    }

    private Record addRecord(String uid, boolean goods, Map<String, String> p) {
        Record r = new Record();
        r.id = String.valueOf(++seq);
        r.uid = uid;
        r.goods = goods;
        r.time = System.currentTimeMillis();
        r.p = new HashMap<>(p);
        r.p.remove("uid");
        records.add(r);
        return r;
    }

    // ---------------------------------------------------------------- HTTP

    private NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession s) {
        try {
            Map<String, String> files = new HashMap<>();
            if (s.getMethod() == NanoHTTPD.Method.POST) {
                // Multipart text parts carry no charset; the app sends them as UTF-8.
                String type = s.getHeaders().get("content-type");
                if (type != null && !type.contains("charset")) s.getHeaders().put("content-type", type + "; charset=UTF-8");
                s.parseBody(files);
            }
            Map<String, String> p = new HashMap<>();
            for (Map.Entry<String, List<String>> e : s.getParameters().entrySet()) {
                p.put(e.getKey(), e.getValue().isEmpty() || e.getValue().get(0) == null ? "" : e.getValue().get(0).trim());
            }
            // File parts by field, in the order sent: the parser names the n-th file part "<field>n" (the first
            // one "<field>"), whatever its field, so that index is stripped again here.
            Map<String, List<String[]>> parts = new HashMap<>();
            for (Map.Entry<String, String> f : files.entrySet()) {
                String field = f.getKey().replaceFirst("\\d+$", "");
                List<String> names = s.getParameters().get(f.getKey());
                if (!parts.containsKey(field)) parts.put(field, new ArrayList<String[]>());
                parts.get(field).add(new String[]{f.getValue(), names == null || names.isEmpty() ? null : names.get(0), f.getKey()});
            }
            for (List<String[]> list : parts.values()) {
                Collections.sort(list, new Comparator<String[]>() {
                    @Override
                    public int compare(String[] a, String[] b) {
                        return a[2].length() != b[2].length() ? a[2].length() - b[2].length() : a[2].compareTo(b[2]);
                    }
                });
            }
            String path = s.getUri().replaceFirst("^/+", "");
            if (path.startsWith("transport/api/")) {
                Map<String, Object> reply = api(path.substring("transport/api/".length()), p, parts);
                if (reply != null) return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json; charset=utf-8", GSON.toJson(reply));
            } else if (path.equals("UPDATE/update.xml")) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/xml; charset=utf-8", updateXml());
            } else if (path.equals("UPDATE/ymm.apk")) {
                return bytes("application/vnd.android.package-archive", apk);
            } else if (path.equals("sms")) {
                String code;
                synchronized (this) {
                    code = outbox.get(p.get("phone"));
                }
                Map<String, Object> reply = code == null ? envelope(101, "没有发往该号码的短信", null) : envelope(100, "成功", code);
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json; charset=utf-8", GSON.toJson(reply));
            } else if (path.startsWith("img/")) {
                return bytes("image/png", placeholder);
            } else if (path.startsWith("files/") && path.substring(6).matches("[\\w.-]+") && new File(uploads, path.substring(6)).isFile()) {
                File f = new File(uploads, path.substring(6));
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, NanoHTTPD.getMimeTypeForFile(f.getName()), new FileInputStream(f), f.length());
            } else if (path.equals("share")) {
                String page = share(p.get("recordId"));
                if (page != null) return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html; charset=utf-8", page);
            }
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "Not found");
        } catch (Exception e) {
            e.printStackTrace();
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", String.valueOf(e));
        }
    }

    private static NanoHTTPD.Response bytes(String mime, byte[] data) {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, mime, new java.io.ByteArrayInputStream(data), data.length);
    }

    private String updateXml() {
        String version = updateVersion;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n<android>\n");
        xml.append("<name>ymm.apk</name>\n<url>").append(baseUrl()).append("UPDATE/ymm.apk</url>\n");
        xml.append("<size>").append(apk.length).append("</size>\n<update>0</update>\n");
        xml.append("<number>").append(version).append("</number>\n<msg>新版本 ").append(version).append("</msg>\n");
        return xml.append("</android>\n</update>\n").toString();
    }

    private synchronized String share(String id) {
        Record r = record(id, null);
        if (r == null) return null;
        Map<String, Object> m = r.goods ? goodsJson(r) : carJson(r);
        return "<html><head><meta charset=\"utf-8\"></head><body><h3>" + m.get("startName") + " → " + m.get("endName")
                + "</h3><p>" + (r.goods ? m.get("goodsName") : m.get("typeName") + " " + m.get("CarLen") + "米") + "</p></body></html>";
    }

    // ---------------------------------------------------------------- API

    private synchronized Map<String, Object> api(String name, Map<String, String> p, Map<String, List<String[]>> files) {
        try {
            switch (name) {
                case "getCode": {
                    String phone = phone(p);
                    String code = String.format("%06d", random.nextInt(1000000));
                    codes.put(phone, code);
                    outbox.put(phone, code);
                    System.out.println("SMS to " + phone + ": 验证码 " + code);
                    return envelope(100, "验证码已发送", null);
                }
                case "register": {
                    String phone = phone(p);
                    need("3".equals(p.get("type")) || "4".equals(p.get("type")), "请选择用户类型");
                    need(!arg(p, "password").isEmpty(), "请输入密码");
                    need(byPhone(phone) == null, "该手机号已注册");
                    checkCode(phone, p);
                    Account a = new Account();
                    a.id = String.valueOf(1001 + accounts.size());
                    a.phone = phone;
                    a.password = p.get("password");
                    a.type = p.get("type");
                    a.auth = "0";
                    a.name = phone;
                    a.deposit = "0";
                    a.registDate = day(0);
                    accounts.put(a.id, a);
                    return envelope(100, "注册成功，请登录", null);
                }
                case "siginInByPwd": {
                    Account a = registered(phone(p));
                    need(a.password.equals(p.get("password")), "密码错误");
                    return envelope(100, "登录成功", person(a));
                }
                case "siginInByCode": {
                    Account a = registered(phone(p));
                    checkCode(a.phone, p);
                    return envelope(100, "登录成功", person(a));
                }
                case "forgetPwd": {
                    Account a = registered(phone(p));
                    need(!arg(p, "password").isEmpty(), "请输入新密码");
                    checkCode(a.phone, p);
                    a.password = p.get("password");
                    return envelope(100, "密码已重置，请登录", null);
                }
                case "changePwd": {
                    Account a = user(p);
                    need(a.phone.equals(p.get("phone")), "手机号与当前账号不一致");
                    need(!arg(p, "password").isEmpty(), "请输入新密码");
                    need(p.get("password").equals(p.get("confirmPwd")), "两次输入的密码不一致");
                    checkCode(a.phone, p);
                    a.password = p.get("password");
                    return envelope(100, "修改成功", null);
                }
                case "changePhoneStep1": {
                    Account a = user(p);
                    need(a.phone.equals(p.get("phone")), "手机号与当前账号不一致");
                    checkCode(a.phone, p);
                    a.phoneChecked = true;
                    return envelope(100, "验证成功", null);
                }
                case "changePhoneStep2": {
                    Account a = user(p);
                    String phone = phone(p);
                    need(a.phoneChecked, "请先验证原手机号");
                    need(byPhone(phone) == null, "该手机号已注册");
                    checkCode(phone, p);
                    a.phone = phone;
                    a.phoneChecked = false;
                    return envelope(100, "修改成功", null);
                }
                case "getUserInfo":
                    return envelope(100, "成功", person(user(p)));
                case "ad/list": {
                    List<Object> ads = new ArrayList<>();
                    for (JsonElement e : seed.getAsJsonArray("ads")) {
                        JsonObject m = e.getAsJsonObject().deepCopy();
                        m.addProperty("imgUrl", url(m.get("imgUrl").getAsString()));
                        ads.add(m);
                    }
                    return envelope(100, "成功", ads);
                }
                case "vehicleType/list":
                    return envelope(100, "成功", seed.getAsJsonArray("vehicleTypes"));
                case "cargoType/list":
                    return envelope(100, "成功", seed.getAsJsonArray("cargoTypes"));
                case "carBrand/list":
                    return envelope(100, "成功", seed.getAsJsonArray("brands"));
                case "getAreaA":
                case "getAreaB":
                case "getAreaC":
                    return envelope(100, "成功", areaList(name.charAt(7), p));
                case "getAdd":
                    return envelope(100, "成功", locate(p));
                case "confuseSearch": {
                    List<Object> hits = new ArrayList<>();
                    for (Area d : areas.values()) {
                        if (d.children.isEmpty() && d.parent != null && d.parent.parent != null
                                && (d.parent.parent.name + d.parent.name + d.name).contains(arg(p, "areaName"))) {
                            Map<String, Object> m = address(d);
                            m.put("name", d.parent.parent.name + d.parent.name + d.name);
                            m.put("id", d.id);
                            m.put("areaBId", d.parent.id);
                            hits.add(m);
                        }
                    }
                    return envelope(100, "成功", hits);
                }
                case "goodsResource/list":
                    return envelope(100, "成功", list(true, p));
                case "carResource/list":
                    return envelope(100, "成功", list(false, p));
                case "goodsResource/upload":
                case "goodsResource/uploadWithOutFile": {
                    Account a = publisher(p, "4", "您不是货主，不支持发布货源!");
                    need(areas.containsKey(arg(p, "areaCSelect")), "请选择出发地");
                    need(areas.containsKey(arg(p, "endCSelect")), "请选择目的地");
                    need(!arg(p, "loadDateStr").isEmpty(), "请选择装货日期");
                    Record r = addRecord(a.id, true, p);
                    if (files.containsKey("imgFileArr")) for (String[] f : files.get("imgFileArr")) r.imgs.add(store(f));
                    return envelope(100, "发布成功", null);
                }
                case "carResource/upload": {
                    Account a = publisher(p, "3", "您不是车主，不支持发布车源!");
                    need(areas.containsKey(arg(p, "startId")), "请选择出发地");
                    need(areas.containsKey(arg(p, "end1")), "请选择目的地");
                    need(!arg(p, "freeDateStr").isEmpty(), "请选择空车日期");
                    need(vehicleTypes.containsKey(arg(p, "carType")), "请选择车型");
                    addRecord(a.id, false, p);
                    return envelope(100, "发布成功", null);
                }
                case "deletePublish": {
                    Account a = user(p);
                    Record r = record(p.get("recordId"), a);
                    need(r != null && r.goods == "4".equals(p.get("type")), "该信息不存在");
                    records.remove(r);
                    return envelope(100, "删除成功", null);
                }
                case "goodsResource/reUpload":
                case "carResource/reUpload": {
                    boolean goods = name.startsWith("goods");
                    String key = goods ? "loadDateStr" : "freeDateStr";
                    Record r = record(p.get("id"), user(p));
                    need(r != null && r.goods == goods, "该信息不存在");
                    need(!arg(p, key).isEmpty(), "请选择日期");
                    r.p.put(key, p.get(key));
                    r.time = System.currentTimeMillis();
                    return envelope(100, "重新发布成功", null);
                }
                case "driverOwner/driverUpload": {
                    Account a = user(p);
                    need("3".equals(a.type), "您不是车主，请进行货主认证");
                    need(!arg(p, "name").isEmpty() && !arg(p, "idCardNo").isEmpty(), "请填写真实姓名和身份证号");
                    need(!arg(p, "carNo").isEmpty(), "请填写车牌号");
                    need(vehicleTypes.containsKey(arg(p, "carTypeId")), "请选择车型");
                    need(brands.containsKey(arg(p, "carBrandId")), "请选择车辆品牌");
                    photos(a, files, "headImg", "idCardImg", "driveLicenseImg", "xsImg");
                    a.name = p.get("name");
                    a.idCardNo = p.get("idCardNo");
                    a.carNo = p.get("carNo");
                    a.carTypeId = p.get("carTypeId");
                    a.carLen = arg(p, "carLen");
                    a.carLoad = arg(p, "carLoad");
                    a.carBrandId = p.get("carBrandId");
                    a.myear = arg(p, "myear");
                    a.portArea = arg(p, "portArea");
                    a.auth = "1";
                    return envelope(100, "认证成功", null);
                }
                case "driverOwner/ownerUpload": {
                    Account a = user(p);
                    need("4".equals(a.type), "您不是货主，请进行车主认证");
                    need(!arg(p, "name").isEmpty() && !arg(p, "idCardNo").isEmpty(), "请填写真实姓名和身份证号");
                    need(!arg(p, "comName").isEmpty(), "请填写公司名称");
                    need(areas.containsKey(arg(p, "comAreaID")), "请选择公司所在地区");
                    photos(a, files, "headImg", "idCardImg", "blImg");
                    a.name = p.get("name");
                    a.idCardNo = p.get("idCardNo");
                    a.comName = p.get("comName");
                    a.comAreaId = p.get("comAreaID");
                    a.comAddr = arg(p, "comAddr");
                    a.auth = "1";
                    return envelope(100, "认证成功", null);
                }
                case "leadTheWay/list": {
                    List<Object> out = new ArrayList<>();
                    for (JsonElement e : seed.getAsJsonArray("guides")) {
                        JsonObject g = e.getAsJsonObject();
                        if (matches(new String[]{g.get("areaA").getAsString(), g.get("areaB").getAsString()}, arg(p, "areaA"), arg(p, "areaB"))) {
                            Map<String, Object> m = new LinkedHashMap<>();
                            m.put("area", areas.get(g.get("areaB").getAsString()).name);
                            m.put("area1", areas.get(g.get("areaA").getAsString()).name);
                            m.put("ContactMan", g.get("ContactMan").getAsString());
                            m.put("ContactPhone", g.get("ContactPhone").getAsString());
                            out.add(m);
                        }
                    }
                    return envelope(100, "成功", page(out, p));
                }
                case "leadTheWay/checkUser": {
                    Account a = byPhone(arg(p, "phone"));
                    return envelope(100, a == null ? "未找到该用户" : "成功", a == null ? new HashMap<>() : driver(a));
                }
                case "carFactory/list": {
                    List<Object> out = new ArrayList<>();
                    for (JsonElement e : seed.getAsJsonArray("factories")) {
                        JsonObject f = e.getAsJsonObject();
                        Area area = areas.get(f.get("area").getAsString());
                        if (matches(area.chain(), arg(p, "areaA"), arg(p, "areaB"), arg(p, "areaC"))) out.add(factory(f, area));
                    }
                    return envelope(100, "成功", page(out, p));
                }
                default:
                    return null;
            }
        } catch (Fail f) {
            return envelope(f.code, f.getMessage(), null);
        }
    }

    private static Map<String, Object> envelope(int code, String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        m.put("data", data);
        return m;
    }

    private static void need(boolean ok, String msg) {
        if (!ok) throw new Fail(102, msg);
    }

    private static String arg(Map<String, String> p, String key) {
        return p.get(key) == null ? "" : p.get(key);
    }

    private static String phone(Map<String, String> p) {
        need(arg(p, "phone").matches("1\\d{10}"), "请输入正确的手机号");
        return p.get("phone");
    }

    private void checkCode(String phone, Map<String, String> p) {
        need(codes.containsKey(phone), "请先获取验证码");
        need(codes.get(phone).equals(p.get("code")), "验证码错误");
        codes.remove(phone);
    }

    private Account byPhone(String phone) {
        for (Account a : accounts.values()) if (a.phone.equals(phone)) return a;
        return null;
    }

    private Account registered(String phone) {
        Account a = byPhone(phone);
        need(a != null, "该手机号未注册");
        return a;
    }

    private Account user(Map<String, String> p) {
        Account a = accounts.get(arg(p, "uid"));
        if (a == null) throw new Fail(101, "用户信息不存在");
        return a;
    }

    private Account publisher(Map<String, String> p, String type, String msg) {
        Account a = user(p);
        need(type.equals(a.type), msg);
        need(!"0".equals(a.auth), "请先认证！");
        return a;
    }

    /** The record with this id, owned by the given account unless that is null. */
    private Record record(String id, Account owner) {
        for (Record r : records) if (r.id.equals(id) && (owner == null || r.uid.equals(owner.id))) return r;
        return null;
    }

    private void photos(Account a, Map<String, List<String[]>> files, String... fields) {
        for (String f : fields) need(files.containsKey(f), "请上传全部照片");
        for (String f : fields) a.photos.put(f, store(files.get(f).get(0)));
        a.head = a.photos.get("headImg");
    }

    /** Copies an upload {temp file, file name, part name} out of the request; returns its path on this server. */
    private String store(String[] part) {
        String name = (++seq) + "-" + (part[1] == null ? part[2] : part[1]).replaceAll("[^\\w.-]", "_");
        File f = new File(uploads, name);
        try {
            Files.copy(new File(part[0]).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new Fail(102, "图片保存失败");
        }
        f.deleteOnExit();
        return "files/" + name;
    }

    private String url(String path) {
        if (path == null || path.isEmpty()) return "";
        return path.startsWith("http") ? path : baseUrl() + path;
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private static boolean matches(String[] chain, String... filter) {
        for (int i = 0; i < filter.length; i++) {
            if (!filter[i].isEmpty() && !filter[i].equals(chain[i])) return false;
        }
        return true;
    }

    private static List<Object> page(List<?> all, Map<String, String> p) {
        int pn = 1;
        try {
            pn = Math.max(1, Integer.parseInt(arg(p, "pn")));
        } catch (NumberFormatException ignored) {
        }
        int from = Math.min(all.size(), (pn - 1) * PAGE);
        return new ArrayList<Object>(all.subList(from, Math.min(all.size(), from + PAGE)));
    }

    // ---------------------------------------------------------------- areas

    private List<Object> areaList(char level, Map<String, String> p) {
        List<Object> out = new ArrayList<>();
        List<Area> list = new ArrayList<>();
        if (level == 'A') {
            for (Area a : areas.values()) if (a.parent == null) list.add(a);
        } else {
            Area parent = areas.get(arg(p, level == 'B' ? "areaAId" : "areaBId"));
            if (parent != null) list = parent.children;
        }
        for (Area a : list) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put(level == 'A' ? "id" : "area" + level + "Id", a.id);
            m.put(level == 'A' ? "areaName" : "area" + level + "Name", a.name);
            out.add(m);
        }
        return out;
    }

    private Map<String, Object> locate(Map<String, String> p) {
        double lat, lng;
        try {
            lat = Double.parseDouble(arg(p, "lat"));
            lng = Double.parseDouble(arg(p, "log"));
        } catch (NumberFormatException e) {
            throw new Fail(102, "定位失败");
        }
        Area best = null;
        for (Area d : areas.values()) {
            if (d.children.isEmpty() && d.parent != null && d.parent.parent != null && (best == null
                    || Math.hypot(d.lat - lat, d.lng - lng) < Math.hypot(best.lat - lat, best.lng - lng))) best = d;
        }
        return address(best);
    }

    private static Map<String, Object> address(Area district) {
        Map<String, Object> m = new LinkedHashMap<>();
        Area[] levels = {district.parent.parent, district.parent, district};
        for (int i = 0; i < 3; i++) {
            m.put("area" + (i + 1) + "Id", levels[i].id);
            m.put("area" + (i + 1), levels[i].name);
        }
        return m;
    }

    // ---------------------------------------------------------------- records and people

    private List<Object> list(boolean goods, Map<String, String> p) {
        List<Record> hits = new ArrayList<>();
        for (Record r : records) {
            if (r.goods != goods || !arg(p, "uid").isEmpty() && !r.uid.equals(p.get("uid"))) continue;
            boolean ok;
            if (goods) {
                ok = matches(areas.get(r.p.get("areaCSelect")).chain(), arg(p, "startA"), arg(p, "startB"), arg(p, "startC"))
                        && matches(areas.get(r.p.get("endCSelect")).chain(), arg(p, "endA"), arg(p, "endB"), arg(p, "endC"))
                        && matches(new String[]{r.p.get("goodsTypeID")}, arg(p, "goodsType"));
            } else {
                String end = arg(p, "endSelect");
                ok = matches(areas.get(r.p.get("startId")).chain(), arg(p, "areaASelect"), arg(p, "areaBSelect"), arg(p, "areaCSelect"))
                        && (end.isEmpty() || end.equals(areas.get(r.p.get("end1")).chain()[0]) || end.equals(r.p.get("end2")) || end.equals(r.p.get("end3")))
                        && matches(new String[]{r.p.get("carType")}, arg(p, "vehicleSelect"));
            }
            if (ok) hits.add(r);
        }
        Collections.sort(hits, new Comparator<Record>() {
            @Override
            public int compare(Record a, Record b) {
                return a.time != b.time ? Long.compare(b.time, a.time) : Integer.parseInt(b.id) - Integer.parseInt(a.id);
            }
        });
        List<Object> out = new ArrayList<>();
        for (Object r : page(hits, p)) out.add(goods ? goodsJson((Record) r) : carJson((Record) r));
        return out;
    }

    private Map<String, Object> goodsJson(Record r) {
        Account o = accounts.get(r.uid);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("recordId", r.id);
        m.put("goodsId", r.id);
        m.put("startName", areas.get(r.p.get("areaCSelect")).label());
        m.put("endName", areas.get(r.p.get("endCSelect")).label());
        m.put("goodsName", arg(r.p, "name"));
        m.put("typeName", cargoTypes.containsKey(arg(r.p, "goodsTypeID")) ? cargoTypes.get(r.p.get("goodsTypeID")) : "");
        m.put("Weight", arg(r.p, "weight"));
        m.put("Len", arg(r.p, "length"));
        m.put("Width", arg(r.p, "width"));
        m.put("Height", arg(r.p, "height"));
        m.put("Diameter", arg(r.p, "diameter"));
        m.put("price", arg(r.p, "price"));
        m.put("Memo", arg(r.p, "memo"));
        m.put("need_car_type", arg(r.p, "need_car_type"));
        for (String flag : new String[]{"valuable", "need2car", "need3car"}) m.put(flag, arg(r.p, flag));
        m.put("loadDate", arg(r.p, "loadDateStr"));
        m.put("PDATE", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(r.time)));
        List<String> imgs = new ArrayList<>();
        for (String i : r.imgs) imgs.add(url(i));
        m.put("imgList", imgs);
        m.put("shareUrl", baseUrl() + "share?recordId=" + r.id);
        m.put("ownerName", o.name);
        m.put("CellPhone", o.phone);
        m.put("headImgUrl", url(o.head));
        m.put("Deposit", o.deposit);
        m.put("Auth", o.auth);
        m.put("registDate", o.registDate);
        m.put("ComName", o.comName == null ? "" : o.comName);
        m.put("ComAddr", (areas.containsKey(o.comAreaId) ? areas.get(o.comAreaId).label() : "") + (o.comAddr == null ? "" : o.comAddr));
        return m;
    }

    private Map<String, Object> carJson(Record r) {
        Account o = accounts.get(r.uid);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("recordId", r.id);
        m.put("startName", areas.get(r.p.get("startId")).label());
        StringBuilder end = new StringBuilder(areas.get(r.p.get("end1")).label());
        String via = "";
        for (String k : new String[]{"end2", "end3"}) {
            if (areas.containsKey(arg(r.p, k))) via += (via.isEmpty() ? "" : "、") + areas.get(r.p.get(k)).name;
        }
        if (!via.isEmpty()) end.append("（经").append(via).append("）");
        m.put("endName", end.toString());
        m.put("typeName", vehicleTypes.get(r.p.get("carType")));
        m.put("CarLen", arg(r.p, "carLen"));
        m.put("FreeDate", arg(r.p, "freeDateStr"));
        m.put("isLocal", "1".equals(r.p.get("isLocal")) ? "1" : "0");
        m.put("PDATE", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(r.time)));
        m.put("shareUrl", baseUrl() + "share?recordId=" + r.id);
        m.put("Name", o.name);
        m.put("CellPhone", o.phone);
        m.put("headImgUrl", url(o.head));
        m.put("Deposit", o.deposit);
        m.put("Auth", o.auth);
        m.put("registDate", o.registDate);
        m.put("CarNo", o.carNo == null ? "" : o.carNo);
        m.put("carAge", carAge(o));
        return m;
    }

    private static String carAge(Account a) {
        try {
            return String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(a.myear));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /** The account as the app's PersonModel reads it. */
    private Map<String, Object> person(Account a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.id);
        m.put("type", a.type);
        m.put("name", a.name);
        m.put("cellPhone", a.phone);
        m.put("Auth", a.auth);
        m.put("deposit", a.deposit);
        m.put("headImgPath", url(a.head));
        m.put("carLen", a.carLen == null ? "" : a.carLen);
        m.put("carLoad", a.carLoad == null ? "" : a.carLoad);
        m.put("servicePhone", seed.get("servicePhone").getAsString());
        m.put("registDate", a.registDate);
        return m;
    }

    private Map<String, Object> driver(Account a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", a.name);
        m.put("registDate", a.registDate);
        m.put("headImgUrl", url(a.head));
        m.put("deposit", a.deposit);
        m.put("Auth", a.auth);
        m.put("userType", Integer.parseInt(a.type));
        m.put("comName", a.comName == null ? "" : a.comName);
        m.put("portArea", a.portArea == null ? "" : a.portArea);
        m.put("carNo", a.carNo == null ? "" : a.carNo);
        m.put("carLen", a.carLen == null ? "" : a.carLen);
        m.put("typeName", vehicleTypes.containsKey(a.carTypeId) ? vehicleTypes.get(a.carTypeId) : "");
        m.put("arAge", carAge(a));
        return m;
    }

    private Map<String, Object> factory(JsonObject f, Area area) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : new String[]{"factoryId", "factoryName", "contactMan", "contactPhone", "editMan"}) m.put(k, f.get(k).getAsString());
        m.put("area", area.label());
        List<Object> cars = new ArrayList<>();
        for (JsonElement e : f.getAsJsonArray("carList")) {
            JsonObject c = e.getAsJsonObject();
            Map<String, Object> car = new LinkedHashMap<>();
            for (String k : new String[]{"carId", "carNo", "carLen", "carLoad", "mYear"}) car.put(k, c.get(k).getAsString());
            car.put("imgUrl", url(c.get("imgUrl").getAsString()));
            car.put("brandName", brands.get(c.get("brandId").getAsString()));
            car.put("typeName", vehicleTypes.get(c.get("typeId").getAsString()));
            car.put("factoryName", f.get("factoryName").getAsString());
            cars.add(car);
        }
        m.put("carList", cars);
        return m;
    }
}
