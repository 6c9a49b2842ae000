/*
 * Stand-in of stubs/ for the app's API servers (www.edu-app.example, www.courses.example,
 * www.learning.example, www.course-api.example), which can't be had here: one small stateful HTTP
 * server for every endpoint that the app calls, answered from api-data.json and from earlier calls.
 * The app's URLs stay as written: start() points the JVM's http.proxyHost and http.proxyPort at
 * this server on 127.0.0.1. Codes that it sends are the ones it checks, a rebound phone stays
 * rebound, and orders stay unpaid unless a test's own call of payOrders() pays them.
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

public final class ApiServer implements HttpHandler {

    private static ApiServer instance;

    private final HttpServer http;
    private final Random random = new Random();
    // phone -> {verifycode_id, verifycode} of the last code sent to it
    private final Map<String, String[]> codes = new HashMap<>();
    // private_order_no -> order
    private final Map<String, JsonObject> orders = new HashMap<>();
    private JsonObject data;
    private int nextId;

    private ApiServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this);
        http.start();
    }

    /**
     * Starts the server once, points the proxy settings at it and sets its state back to the data
     * file.
     */
    public static synchronized ApiServer start() throws IOException {
        if (instance == null)
            instance = new ApiServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(instance.http.getAddress().getPort()));
        instance.reset();
        return instance;
    }

    public synchronized void reset() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/api-data.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        codes.clear();
        orders.clear();
    }

    /**
     * The live data, for a test to change.
     */
    public synchronized JsonObject data() {
        return data;
    }

    /**
     * A test's own call: pays every open order, as the payment platform would tell the server.
     */
    public synchronized void payOrders() {
        for (JsonObject order : orders.values()) {
            order.addProperty("is_pay", 1);
            user("uid", order.get("uid").getAsString()).addProperty("vip", true);
        }
    }

    /**
     * The code last sent to a phone, as its owner reads it in the SMS.
     */
    public synchronized String codeSentTo(String phone) {
        return codes.get(phone)[1];
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if (path.startsWith("/img/")) {
            body = image(path);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            JsonObject reply = answer(path, form(exchange));
            if (reply == null) {
                status = 404;
                reply = error("no such endpoint");
            }
            body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            raw.write(buffer, 0, n);
        Map<String, String> args = new HashMap<>();
        for (String pair : raw.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                args.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return args;
    }

    private synchronized JsonObject answer(String path, Map<String, String> args) {
        switch (path) {
            case "/api/resource.course/get_course_list": {
                JsonArray courses = new JsonArray();
                for (JsonElement course : data.getAsJsonArray("courses"))
                    if (course.getAsJsonObject().get("module_id").getAsString().equals(args.get("module_id")))
                        courses.add(course);
                return ok(page(courses, args));
            }
            case "/api/resource.resources/get_resources_list": {
                JsonArray classes = data.getAsJsonObject("classes").getAsJsonArray(args.get("course_id"));
                if (classes == null)
                    return error("课程不存在");
                JsonObject user = user("uid", args.get("uid"));
                boolean vip = user != null && user.get("vip").getAsBoolean();
                JsonArray list = new JsonArray();
                for (JsonElement element : classes) {
                    JsonObject classObject = element.getAsJsonObject().deepCopy();
                    classObject.addProperty("bigimg", "http://www.learning.example/img/" + classObject.get("id").getAsString() + ".png");
                    classObject.addProperty("is_pay", vip ? 1 : 2);
                    list.add(classObject);
                }
                return ok(page(list, args));
            }
            case "/api/price.product/get_vip_price_list":
                return ok(object("list", data.get("prices")));
            case "/api/product/get_service_info":
                return ok(data.get("service"));
            case "/api/product/get_activity_access_list":
                return ok(object("list", data.get("activities")));
            case "/api/product/get_version":
                return ok(data.get("version"));
            case "/api/user/get_phone_code": {
                String[] code = {String.valueOf(++nextId), String.format("%06d", random.nextInt(1000000))};
                codes.put(args.get("phone"), code);
                JsonObject sent = new JsonObject();
                sent.addProperty("verifycode_id", code[0]);
                return ok(sent);
            }
            case "/api/user/login": {
                JsonObject user = user("phone", args.get("phone"));
                if (user == null)
                    return error("该手机号尚未注册");
                if (args.containsKey("password"))
                    return user.get("password").getAsString().equals(args.get("password")) ? ok(info(user)) : error("密码错误");
                return codeSent(args.get("phone"), args.get("verifycode_id"), args.get("verifycode")) ? ok(info(user)) : error("验证码不正确");
            }
            case "/api/user/get_user_info": {
                JsonObject user = user("uid", args.get("uid"));
                return user == null ? error("用户不存在") : ok(info(user));
            }
            case "/api/user/change_bind_phone": {
                JsonObject user = user("uid", args.get("uid"));
                String newPhone = args.get("new_phone");
                if (user == null)
                    return error("用户不存在");
                if (!codeSent(user.get("phone").getAsString(), args.get("old_verifycode_id"), args.get("old_verifycode")))
                    return error("原手机号验证码不正确");
                if (!codeSent(newPhone, args.get("verifycode_id"), args.get("verifycode")))
                    return error("新手机号验证码不正确");
                if (user("phone", newPhone) != null)
                    return error("该手机号已绑定其他账号");
                codes.remove(user.get("phone").getAsString());
                codes.remove(newPhone);
                user.addProperty("phone", newPhone);
                return ok(new JsonObject());
            }
            case "/api/order/pre_order": {
                JsonObject user = user("uid", args.get("uid"));
                JsonObject price = null;
                for (JsonElement element : data.getAsJsonArray("prices"))
                    if (element.getAsJsonObject().get("months").getAsString().equals(args.get("month_count")))
                        price = element.getAsJsonObject();
                if (user == null || price == null)
                    return error("下单失败");
                int id = ++nextId;
                String amount = String.format("%.2f", price.get("price").getAsInt() / 100.0);
                JsonObject order = new JsonObject();
                order.addProperty("private_order_no", "P" + id);
                order.addProperty("order_no", "DB" + id);
                order.addProperty("product_id", price.get("product_id").getAsString());
                order.addProperty("price", amount);
                order.addProperty("order_info", "out_trade_no=P" + id + "&total_amount=" + amount);
                order.addProperty("uid", user.get("uid").getAsString());
                order.addProperty("is_pay", 2);
                orders.put("P" + id, order);
                return ok(order);
            }
            case "/api/order/get_order_state": {
                JsonObject order = orders.get(args.get("private_order_no"));
                return order == null ? error("订单不存在") : ok(order);
            }
            default:
                return null;
        }
    }

    private JsonObject user(String key, String value) {
        for (JsonElement user : data.getAsJsonArray("users"))
            if (user.getAsJsonObject().get(key).getAsString().equals(value))
                return user.getAsJsonObject();
        return null;
    }

    private static JsonObject info(JsonObject user) {
        JsonObject info = new JsonObject();
        info.addProperty("uid", user.get("uid").getAsString());
        info.addProperty("phone", user.get("phone").getAsString());
        info.addProperty("is_vip", user.get("vip").getAsBoolean() ? 1 : 2);
        return info;
    }

    private boolean codeSent(String phone, String codeId, String code) {
        String[] sent = codes.get(phone);
        return sent != null && sent[0].equals(codeId) && sent[1].equals(code);
    }

    private static JsonObject page(JsonArray all, Map<String, String> args) {
        int limits = Integer.parseInt(args.get("limits"));
        int from = (Integer.parseInt(args.get("curr")) - 1) * limits;
        JsonArray list = new JsonArray();
        for (int i = Math.max(from, 0); i < all.size() && i - from < limits; i++)
            list.add(all.get(i));
        JsonObject page = object("list", list);
        page.addProperty("total", all.size());
        return page;
    }

    private static JsonObject object(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject reply = object("data", data);
        reply.addProperty("code", 200);
        reply.addProperty("msg", "ok");
        return reply;
    }

    private static JsonObject error(String message) {
        JsonObject reply = object("data", JsonNull.INSTANCE);
        reply.addProperty("code", 400);
        reply.addProperty("msg", message);
        return reply;
    }

    // A plain picture in a colour of its own for each address.
    private static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.8f)));
        graphics.fillRect(0, 0, 160, 90);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
