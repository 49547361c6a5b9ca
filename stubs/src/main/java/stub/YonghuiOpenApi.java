package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

/**
 * 替身（stand-in）：永辉开放平台（Yonghui open API），本机运行，数据来自数据文件。
 * POST /auth 按 secretId/secretKey 签发 uid/skey；
 * GET /api?Action=...&shopId=...&serialid=... 按序列号分页返回该门店的增量数据，每页最多2条。
 * 用法：java -cp target/cdi-yonghuichaoshi.jar stub.YonghuiOpenApi [端口 8090] [数据文件 stubs/yonghui-data.json]
 */
public class YonghuiOpenApi {

    private static final int PAGE_SIZE = 2;

    private static final List<String> ACTIONS = Arrays.asList("FreshIncrement", "IsNotFreshIncrement", "StorageCellCode");

    private final JSONObject data;

    /**
     * 已签发的 uid -> skey
     */
    private final Map<String, String> issued = new ConcurrentHashMap<>();

    private YonghuiOpenApi(JSONObject data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        String dataFile = args.length > 1 ? args[1] : "stubs/yonghui-data.json";
        start(port, dataFile);
        System.out.println("永辉开放平台替身已启动，端口 " + port + "，数据文件 " + dataFile);
    }

    public static HttpServer start(int port, String dataFile) throws IOException {
        YonghuiOpenApi api = new YonghuiOpenApi(JSON.parseObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/auth", exchange -> api.reply(exchange, api.auth(exchange)));
        server.createContext("/api", exchange -> api.reply(exchange, api.query(exchange)));
        server.start();
        return server;
    }

    private JSONObject auth(HttpExchange exchange) throws IOException {
        JSONObject body;
        try (InputStream in = exchange.getRequestBody()) {
            body = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
        String secretId = body == null ? null : body.getString("secretId");
        String secretKey = body == null ? null : body.getString("secretKey");
        if (secretId == null || secretKey == null) {
            return answer("500000", "参数缺失: secretId/secretKey", null);
        }
        if (!secretKey.equals(data.getJSONObject("secrets").getString(secretId))) {
            return answer("400003", "secretId或secretKey错误", null);
        }
        String uid = UUID.randomUUID().toString();
        String skey = UUID.randomUUID().toString();
        issued.put(uid, skey);
        JSONObject result = new JSONObject();
        result.put("uid", uid);
        result.put("skey", skey);
        return answer("200000", "成功", result);
    }

    private JSONObject query(HttpExchange exchange) {
        String uid = exchange.getRequestHeaders().getFirst("uid");
        String skey = exchange.getRequestHeaders().getFirst("skey");
        if (uid == null || skey == null || !skey.equals(issued.get(uid))) {
            return answer("400003", "未授权: uid/skey无效", null);
        }
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        String action = params.get("Action");
        String shopId = params.get("shopId");
        long serialId;
        try {
            serialId = Long.parseLong(params.get("serialid"));
        } catch (NumberFormatException e) {
            return answer("500000", "参数错误: serialid", null);
        }
        if (shopId == null || !ACTIONS.contains(action)) {
            return answer("500000", "参数错误: Action/shopId", null);
        }
        JSONObject shops = data.getJSONObject(action);
        JSONArray items = shops == null ? null : shops.getJSONArray(shopId);
        List<JSONObject> page = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.getJSONObject(i).getLongValue("serialid") > serialId) {
                    page.add(items.getJSONObject(i));
                }
            }
        }
        page.sort(Comparator.comparingLong(item -> item.getLongValue("serialid")));
        if (page.size() > PAGE_SIZE) {
            page = page.subList(0, PAGE_SIZE);
        }
        JSONObject result = new JSONObject();
        result.put("jsons", page);
        result.put("lastSerialid", page.isEmpty() ? String.valueOf(serialId) : page.get(page.size() - 1).getString("serialid"));
        return answer("200000", "成功", result);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int index = pair.indexOf('=');
                if (index > 0) {
                    try {
                        params.put(pair.substring(0, index), URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return params;
    }

    private static JSONObject answer(String code, String message, JSONObject result) {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("message", message);
        answer.put("result", result);
        return answer;
    }

    private void reply(HttpExchange exchange, JSONObject answer) throws IOException {
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
