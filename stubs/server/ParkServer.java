// 替身：应用后台服务器（the stand-in for the app's backend server, with the SMS gateway and the car-park gate）
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ParkServer {
    private static final DateTimeFormatter F = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern SESSION = Pattern.compile("session=([^;]+)");
    // 带 mobile、凭 Cookie 会话的路径；带 mobile 和 token 的（另一版本的）路径
    private static final Set<String> COOKIE = Set.of("user_info_url", "password_change_url", "order_record_url", "order_url",
            "parking_info", "coupon_url", "verify_coupon_url", "pay_url", "pay_feed_back_url", "monthly_parking_url", "get_car_url",
            "monthly_online_pay_record_url", "monthly_pay_url", "monthly_pay_feed_back_url", "add_car_url", "del_car_url",
            "share_coupon_notification_url", "invite_url", "invites_url", "feed_back_url");
    private static final Set<String> TOKEN = Set.of("modify_pwd_url", "find_cars_url", "car_delete_url", "car_upload_url");
    private static final String[] PARK = {"pluuid", "name", "address", "coordinates", "prices", "adminmobile", "images", "monthlyfee"};
    private static final String[] ORDER = {"id", "pluuid", "parkingname", "licenseplate", "entertime", "lefttime", "status", "haspaid",
            "paidtime", "paymentmethod"};
    private static final String[] CHARGE = {"id", "object", "order_no", "amount", "channel", "subject"};
    private static final String[] CAR = {"licenseplate", "vin", "cartype", "status", "explainmessage"};

    private final HttpServer http;
    private final List<JSONObject> parks, coupons, messages;
    private final List<JSONObject> cars = new ArrayList<>(), orders = new ArrayList<>(), charges = new ArrayList<>(),
            passes = new ArrayList<>(), invites = new ArrayList<>(), feedbacks = new ArrayList<>();
    // 用户密码（MD5）、当前会话、短信发件箱（最后一条）、未用的验证码、发送时间
    private final Map<String, String> users = new HashMap<>(), sessions = new HashMap<>(), outbox = new HashMap<>(), codes = new HashMap<>();
    private final Map<String, Long> sentAt = new HashMap<>();
    private final Random random = new Random();
    private int seq;

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        start(port);
        System.out.println("Server on port " + port);
    }

    public static ParkServer start(int port) {
        try {
            return new ParkServer(port);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized String smsCode(String mobile) {
        return outbox.get(mobile);
    }

    private ParkServer(int port) throws Exception {
        try (InputStream in = ParkServer.class.getResourceAsStream("/server/data.json")) {
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            parks = list(data.getJSONArray("parks"));
            coupons = list(data.getJSONArray("coupons"));
            messages = list(data.getJSONArray("messages"));
        }
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    private synchronized void handle(HttpExchange x) {
        try (x) {
            Object a;
            try {
                String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                a = answer(x, text.isEmpty() ? new JSONObject() : new JSONObject(text));
            } catch (Exception e) {
                e.printStackTrace();
                a = r(100, null);
            }
            if (a instanceof JSONObject) send(x, 200, "application/json; charset=utf-8", a.toString().getBytes(StandardCharsets.UTF_8));
            else if (a instanceof String) send(x, 200, "text/html; charset=utf-8", ((String) a).getBytes(StandardCharsets.UTF_8));
            else if (a instanceof byte[]) send(x, 200, "image/png", (byte[]) a);
            else send(x, 404, "text/plain", "not found".getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        x.getResponseBody().write(body);
    }

    /** 一处分派：JSONObject 为 JSON 回复，String 为 HTML 页，byte[] 为 PNG，null 为 404 */
    private Object answer(HttpExchange x, JSONObject b) throws Exception {
        String[] path = x.getRequestURI().getPath().split("/");
        String name = path.length > 1 ? path[1] : "", m = b.optString("mobile"), plate = b.optString("licenseplate");
        String host = "http://" + x.getRequestHeaders().getFirst("Host"), cookie = x.getRequestHeaders().getFirst("Cookie");
        Matcher sm = SESSION.matcher(cookie == null ? "" : cookie);
        String sid = COOKIE.contains(name) ? (sm.find() ? sm.group(1) : "") : TOKEN.contains(name) ? b.optString("token") : null;
        if (sid != null && !sid.equals(sessions.get(m))) return r(143, null);
        switch (name) {
            case "verify_url": return sendCode(m, b.optInt("type") == 0);
            case "request_url_get_identify_code": return sendCode(m, true);
            case "register_identify_url": return sendCode(m, false);
            case "register_url": case "request_url_register":
                if (users.containsKey(m)) return r(101, null);
                if (!useCode(m, b.optString("identifycode"))) return r(104, null);
                users.put(m, b.optString("password"));
                return login(x, m);
            case "login_url":
                return !users.containsKey(m) ? r(102, null) : !users.get(m).equals(b.optString("password")) ? r(142, null) : login(x, m);
            case "password_reset_url":
                return !users.containsKey(m) ? r(102, null) : !useCode(m, b.optString("identifycode")) ? r(104, null)
                        : password(m, users.get(m), b.optString("password"));
            case "password_change_url": return password(m, b.optString("oldpassword"), b.optString("newpassword"));
            case "modify_pwd_url": return password(m, b.optString("oldpwd"), b.optString("newpwd"));
            case "user_info_url": return r(0, new JSONObject().put("mobile", m).put("bonuspoints", paid(m) / 100));
            case "parking_url": {
                JSONArray a = new JSONArray();
                for (JSONObject p : parks) {
                    if (km(b.optDouble("lat"), b.optDouble("lng"), p.getJSONObject("coordinates")) <= b.optDouble("distance")) a.put(park(p, host));
                }
                return r(0, a);
            }
            case "parking_info": {
                JSONObject p = park(b.optString("pluuid"));
                return p == null ? r(100, null) : r(0, park(p, host));
            }
            case "images": return image(path);
            case "gate_enter": return enter(b.optString("pluuid"), plate);
            case "gate_leave": {
                JSONObject o = first(orders, q -> is(q, "pluuid", b.optString("pluuid")) && is(q, "licenseplate", plate) && q.optInt("status") == 1);
                return o == null ? r(100, null) : r(0, order(o.put("lefttime", now()).put("status", 4)));
            }
            case "order_record_url": {
                List<JSONObject> l = all(orders, o -> is(o, "mobile", m));
                Collections.reverse(l);
                l.sort(Comparator.comparing((JSONObject o) -> o.optString("entertime")).reversed());
                JSONArray a = new JSONArray();
                for (JSONObject o : l) a.put(order(o));
                return r(0, a);
            }
            case "order_url": {
                JSONObject o = order(m, b.optString("id"));
                return o == null ? r(100, null) : r(0, order(o));
            }
            case "pay_url": return pay(m, b);
            case "pay_feed_back_url": return payBack(m, b);
            case "coupon_url":
                return r(0, arr(all(coupons, c -> is(c, "owner", m)), "cuuid", "description", "expirationdate", "basefee", "discount", "mincount", "status"));
            case "verify_coupon_url": {
                JSONObject c = coupon(b.optString("cuuid"));
                return c != null && c.optInt("status") == 0 && live(c) && (c.isNull("owner") || is(c, "owner", m)) && c.has("discount")
                        && !c.has("mincount") && !c.has("basefee") ? r(0, new JSONObject().put("discount", c.optLong("discount") * 100)) : r(203, null);
            }
            case "share_coupon_notification_url": {
                JSONObject c = coupon(b.optString("cuuid"));
                if (c == null || !is(c, "owner", m) || c.optInt("status") != 0) return r(201, null);
                c.put("status", 2);
                return r(0, null);
            }
            case "share_coupon_url": return couponPage(x.getRequestURI().getQuery());
            case "monthly_parking_url": return r(0, arr(all(parks, p -> p.optInt("monthlyfee") > 0), "pluuid", "name", "monthlyfee"));
            case "monthly_online_pay_record_url": {
                List<JSONObject> l = all(passes, s -> is(s, "mobile", m) && given(s, b, "pluuid") && given(s, b, "licenseplate"));
                l.sort(Comparator.comparing((JSONObject s) -> s.optString("dateend")).reversed());
                return r(0, arr(l, "parkname", "pluuid", "licenseplate", "datebegin", "dateend", "monthlyfee", "paidtime", "paymentmethod"));
            }
            case "monthly_pay_url": {
                JSONObject p = park(b.optString("pluuid"));
                if (p == null || p.optInt("monthlyfee") <= 0 || car(m, plate) == null) return r(100, null);
                JSONObject ch = charge(p.optLong("monthlyfee"), b.optString("paymentmethod"), p.optString("name"))
                        .put("mobile", m).put("pluuid", p.optString("pluuid")).put("licenseplate", plate);
                return r(0, new JSONObject().put("charge", pick(ch, CHARGE)));
            }
            case "monthly_pay_feed_back_url": return monthlyBack(m, b);
            case "get_car_url": case "find_cars_url": return r(0, arr(all(cars, c -> is(c, "mobile", m)), CAR));
            case "add_car_url":
                if (plate.isEmpty() || car(m, plate) != null) return r(100, null);
                cars.add(new JSONObject().put("mobile", m).put("licenseplate", plate).put("vin", "").put("cartype", 0).put("status", 0).put("explainmessage", ""));
                return r(0, null);
            case "del_car_url": case "car_delete_url": return cars.remove(car(m, plate)) ? r(0, null) : r(100, null);
            case "car_upload_url": return upload(m, plate, b);
            case "invite_url": {
                if (b.optString("name").trim().isEmpty() || !b.optString("visitormobile").matches("\\d{11}")) return r(100, null);
                JSONObject v = pick(b, "mobile", "name", "visitormobile", "gender", "licenseplate", "visittime").put("id", "v" + ++seq).put("status", 0);
                invites.add(v);
                return r(0, new JSONObject().put("id", v.optString("id")));
            }
            case "invites_url": {
                JSONArray invitation = new JSONArray();
                for (JSONObject v : all(invites, v -> is(v, "visitormobile", m))) {
                    invitation.put(pick(v, "id", "name", "visittime", "status").put("ownermobile", v.optString("mobile")));
                }
                return r(0, new JSONObject().put("vistor", arr(all(invites, v -> is(v, "mobile", m)),
                        "id", "name", "visitormobile", "licenseplate", "visittime", "status")).put("invitation", invitation));
            }
            case "feed_back_url":
                if (b.optString("message").trim().isEmpty()) return r(100, null);
                feedbacks.add(pick(b, "mobile", "message").put("time", now()));
                return r(0, null);
            case "company_message_url":
                if (!"GET".equals(x.getRequestMethod())) return r(0, new JSONObject().put("url", host + "/company_message_url"));
                StringBuilder s = new StringBuilder();
                for (JSONObject msg : messages) {
                    s.append("<h3>").append(msg.optString("title")).append("</h3><p><small>").append(msg.optString("time"))
                            .append("</small></p><p>").append(msg.optString("content")).append("</p>");
                }
                return page("公司消息", s.toString());
            default: return null;
        }
    }

    // ---- 账户与短信验证码 ----

    private JSONObject sendCode(String m, boolean register) throws Exception {
        if (register && users.containsKey(m)) return r(101, null);
        if (!register && !users.containsKey(m)) return r(102, null);
        long now = System.currentTimeMillis();
        if (now - sentAt.getOrDefault(m + register, 0L) < 60_000) return r(103, null);
        String code = String.format("%06d", random.nextInt(1_000_000));
        sentAt.put(m, now);
        sentAt.put(m + register, now);
        outbox.put(m, code);
        codes.put(m, code);
        // Unlike an SMS gateway, which texts the code to the phone, this only prints it and keeps
        // it in outbox for smsCode.
        System.out.println("SMS " + m + " " + code);
        return r(0, String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(code.getBytes()))));
    }

    /** 验证码正确且未过 5 分钟：用掉它 */
    private boolean useCode(String m, String code) {
        boolean ok = code.equals(codes.get(m)) && System.currentTimeMillis() - sentAt.get(m) < 300_000;
        if (ok) codes.remove(m);
        return ok;
    }

    private JSONObject login(HttpExchange x, String m) throws Exception {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(m, id);
        x.getResponseHeaders().add("Set-Cookie", "session=" + id + "; Path=/");
        return r(0, new JSONObject().put("token", id));
    }

    private JSONObject password(String m, String old, String password) throws Exception {
        if (!old.equals(users.get(m))) return r(142, null);
        users.put(m, password);
        return r(0, null);
    }

    /** 用户为停车和月卡付过的钱（分） */
    private long paid(String m) {
        long sum = 0;
        for (JSONObject o : all(orders, o -> is(o, "mobile", m) && o.optInt("haspaid") == 1)) sum += o.optLong("parkingfee");
        for (JSONObject s : all(passes, s -> is(s, "mobile", m))) sum += s.optLong("monthlyfee");
        return sum;
    }

    // ---- 停车场、闸机、订单 ----

    private JSONObject park(String pluuid) {
        return first(parks, p -> is(p, "pluuid", pluuid));
    }

    private JSONObject park(JSONObject p, String host) throws Exception {
        long inside = all(orders, o -> is(o, "pluuid", p.optString("pluuid")) && o.optInt("status") == 1).size();
        return pick(p, PARK).put("availablespace", p.optInt("capacity") - inside).put("images_url", host + "/images");
    }

    private static double km(double lat, double lng, JSONObject c) {
        double a = Math.toRadians(lat), b = Math.toRadians(c.optDouble("lat")), dl = Math.toRadians(c.optDouble("lng") - lng);
        double h = Math.pow(Math.sin((b - a) / 2), 2) + Math.cos(a) * Math.cos(b) * Math.pow(Math.sin(dl / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    /** 停车场图片：每张一种纯色 */
    private byte[] image(String[] path) throws Exception {
        JSONObject p = path.length == 4 ? park(path[2]) : null;
        int n = p != null && path[3].matches("\\d{1,2}\\.png") ? Integer.parseInt(path[3].replace(".png", "")) : 0;
        if (n < 1 || n > p.optInt("images")) return null;
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[320 * 180];
        Arrays.fill(pixels, java.awt.Color.HSBtoRGB(n * 0.3f, 0.4f, 0.85f));
        img.setRGB(0, 0, 320, 180, pixels, 0, 320);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private JSONObject enter(String pluuid, String plate) throws Exception {
        JSONObject p = park(pluuid), car = first(cars, c -> is(c, "licenseplate", plate));
        if (p == null || plate.isEmpty() || first(orders, o -> is(o, "licenseplate", plate) && o.optInt("status") == 1) != null) return r(100, null);
        JSONObject o = new JSONObject().put("id", "o" + ++seq).put("pluuid", pluuid).put("parkingname", p.optString("name"))
                .put("licenseplate", plate).put("mobile", car == null ? null : car.optString("mobile")).put("entertime", now())
                .put("status", 1).put("haspaid", 0).put("prices", p.optLong("prices"));
        orders.add(o);
        for (JSONObject v : invites) {
            if (is(v, "licenseplate", plate) && is(v, "visittime", now().substring(0, 10))) v.put("status", 1);
        }
        return r(0, new JSONObject().put("id", o.optString("id")));
    }

    private JSONObject order(String m, String id) {
        return first(orders, o -> is(o, "id", id) && is(o, "mobile", m));
    }

    private JSONObject order(JSONObject o) throws Exception {
        return pick(o, ORDER).put("parkingfee", fee(o));
    }

    /** 停车费（分）：已付为所付；有入场时有效的月卡为 0；否则按价乘以已到的 0:15、1:15、2:15…（即停车页刷新费用之时）的个数 */
    private long fee(JSONObject o) {
        if (o.optInt("haspaid") == 1) return o.optLong("parkingfee");
        String in = o.optString("entertime");
        if (first(passes, s -> is(s, "pluuid", o.optString("pluuid")) && is(s, "licenseplate", o.optString("licenseplate"))
                && s.optString("datebegin").compareTo(in) <= 0 && in.compareTo(s.optString("dateend")) < 0) != null) return 0;
        LocalDateTime end = o.has("lefttime") ? LocalDateTime.parse(o.optString("lefttime"), F) : LocalDateTime.now();
        long seconds = Duration.between(LocalDateTime.parse(in, F), end).getSeconds();
        return o.optLong("prices") * 100 * ((seconds + 2700) / 3600);
    }

    // ---- 支付与优惠券 ----

    private JSONObject coupon(String cuuid) {
        return first(coupons, c -> is(c, "cuuid", cuuid));
    }

    private static boolean live(JSONObject c) {
        return c.optString("expirationdate").compareTo(now()) > 0;
    }

    private JSONObject charge(long amount, String channel, String subject) throws Exception {
        // A real Ping++ charge is created by Ping++'s service and carries the credential its SDK
        // pays with; this one is only assembled and kept here.
        JSONObject ch = new JSONObject().put("id", "ch_" + ++seq).put("object", "charge").put("amount", amount).put("channel", channel).put("subject", subject);
        charges.add(ch);
        return ch;
    }

    private JSONObject pay(String m, JSONObject b) throws Exception {
        JSONObject o = order(m, b.optString("id"));
        if (o == null) return r(100, null);
        long fee = fee(o), amount = fee;
        if (o.optInt("haspaid") == 1) return r(503, null);
        JSONObject c = coupon(b.optString("cuuid"));
        if (!b.optString("cuuid").isEmpty()) {
            if (c == null || !live(c)) return r(203, null);
            if (!c.isNull("owner") && !is(c, "owner", m) || c.optInt("status") != 0 || fee < c.optLong("mincount") * 100) return r(201, null);
            amount = c.has("basefee") ? Math.min(fee, c.optLong("basefee") * 100) : Math.max(0, fee - c.optLong("discount") * 100);
        }
        JSONObject ch = charge(amount, b.optString("paymentmethod"), o.optString("parkingname")).put("order_no", o.optString("id"))
                .put("cuuid", b.optString("cuuid"));
        if (amount > 0) return r(0, pick(ch, CHARGE));
        paidOrder(o, ch);
        return r(503, null);
    }

    private void paidOrder(JSONObject o, JSONObject ch) throws Exception {
        o.put("haspaid", 1).put("paidtime", now()).put("paymentmethod", ch.optString("channel")).put("parkingfee", ch.optLong("amount"));
        JSONObject c = coupon(ch.optString("cuuid"));
        if (c != null) c.put("status", 1);
        charges.removeIf(q -> is(q, "order_no", o.optString("id")));
    }

    private JSONObject payBack(String m, JSONObject b) throws Exception {
        JSONObject o = order(m, b.optString("id"));
        List<JSONObject> l = o == null ? List.of() : all(charges, c -> is(c, "order_no", o.optString("id")));
        if (o == null || l.isEmpty()) return r(o != null && b.optInt("result") != 1 ? 0 : 100, null);
        if (b.optInt("result") == 1) paidOrder(o, l.get(l.size() - 1));
        else charges.remove(l.get(l.size() - 1));
        return r(0, null);
    }

    /** 月卡：从该车该停车场最后一张卡的结束（若晚于现在）或现在起，一个日历月 */
    private JSONObject monthlyBack(String m, JSONObject b) throws Exception {
        JSONObject ch = first(charges, c -> is(c, "id", b.optString("chargeid")) && is(c, "mobile", m));
        if (ch == null) return r(b.optInt("result") == 1 ? 100 : 0, null);
        charges.remove(ch);
        if (b.optInt("result") != 1) return r(0, null);
        String pluuid = ch.optString("pluuid"), plate = ch.optString("licenseplate"), begin = now();
        for (JSONObject s : passes) {
            if (is(s, "pluuid", pluuid) && is(s, "licenseplate", plate) && s.optString("dateend").compareTo(begin) > 0) begin = s.optString("dateend");
        }
        passes.add(new JSONObject().put("mobile", m).put("parkname", ch.optString("subject")).put("pluuid", pluuid).put("licenseplate", plate)
                .put("datebegin", begin).put("dateend", LocalDateTime.parse(begin, F).plusMonths(1).format(F))
                .put("monthlyfee", ch.optLong("amount")).put("paidtime", now()).put("paymentmethod", ch.optString("channel")));
        return r(0, null);
    }

    /** 好友打开的赠券页：正在赠送的券，填写手机号即领取 */
    private String couponPage(String query) throws Exception {
        String q = query == null ? "" : query;
        Matcher friend = Pattern.compile("(^|&)mobile=(\\d{11})(&|$)").matcher(q);
        JSONObject c = coupon(q.replaceFirst("^(.*&)?cuuid=([^&]*).*$", "$2"));
        if (c == null) return null;
        String claim = "";
        if (c.optInt("status") == 2 && friend.find()) {
            c.put("owner", friend.group(2)).put("status", 0);
            claim = "<p>已领取</p>";
        } else if (c.optInt("status") == 2) {
            claim = "<form><input type=\"hidden\" name=\"cuuid\" value=\"" + c.optString("cuuid")
                    + "\"><input name=\"mobile\" placeholder=\"手机号\"><button>领取</button></form>";
        }
        String worth = c.has("basefee") ? "停车只需支付 " + c.optInt("basefee") + " 元"
                : "立减 " + c.optInt("discount") + " 元" + (c.has("mincount") ? "（满 " + c.optInt("mincount") + " 元可用）" : "");
        return page("优惠券", "<h3>" + c.optString("description") + "</h3><p>" + worth + "</p><p>有效期至 " + c.optString("expirationdate") + "</p>" + claim);
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>";
    }

    // ---- 车辆 ----

    private JSONObject car(String m, String plate) {
        return first(cars, c -> is(c, "mobile", m) && is(c, "licenseplate", plate));
    }

    private JSONObject upload(String m, String plate, JSONObject b) throws Exception {
        JSONObject car = car(m, plate);
        if (car == null) return r(100, null);
        List<String> others = all(cars, c -> is(c, "licenseplate", plate) && !is(c, "mobile", m)).stream()
                .map(c -> c.optString("mobile")).collect(Collectors.toList());
        if (!others.isEmpty()) return r(144, new JSONObject().put("mobiles", new JSONArray(others)));
        boolean ok = b.optString("vin").length() == 17;
        car.put("vin", b.optString("vin")).put("cartype", b.optInt("cartype")).put("status", ok ? 1 : 3).put("explainmessage", ok ? "" : "车架号应为17位");
        return r(0, null);
    }

    // ---- 小工具 ----

    private static JSONObject r(int code, Object data) throws Exception {
        return new JSONObject().put("code", code).put("data", data == null ? JSONObject.NULL : data);
    }

    private static String now() {
        return LocalDateTime.now().format(F);
    }

    private static boolean is(JSONObject o, String key, String value) {
        return o.optString(key).equals(value);
    }

    private static boolean given(JSONObject o, JSONObject b, String key) {
        return b.optString(key).isEmpty() || is(o, key, b.optString(key));
    }

    private static JSONObject first(List<JSONObject> l, Predicate<JSONObject> p) {
        return l.stream().filter(p).findFirst().orElse(null);
    }

    private static List<JSONObject> all(List<JSONObject> l, Predicate<JSONObject> p) {
        return l.stream().filter(p).collect(Collectors.toList());
    }

    private static JSONObject pick(JSONObject o, String... keys) throws Exception {
        JSONObject r = new JSONObject();
        for (String k : keys) {
            if (o.has(k)) r.put(k, o.get(k));
        }
        return r;
    }

    private static JSONArray arr(List<JSONObject> l, String... keys) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject o : l) a.put(pick(o, keys));
        return a;
    }

    private static List<JSONObject> list(JSONArray a) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }
}
