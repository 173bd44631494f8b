// Stand-in for the billing backend (a billing service, not rebuilt): a small HTTP server on
// 127.0.0.1 that answers the requests this app sends, computed from them and its own state.
package gg.ralvolin.billing.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * The backend of one game (its package name is given). It answers unpaid: the user's cash is 0 and
 * payments are declined until the caller's own fundCash or approvePayments. Web payments (bitpay,
 * rapyd) are paid on its page /pay/{payType}?orderNo=…, which a browser opens.
 */
public class BackendStandIn implements AutoCloseable {
    private static final String SYMBOL = "$";
    private static final String CURRENCY = "USD";
    /** productId -> price, title */
    private static final String[][] CATALOGUE = {
            {"gem_pack_small", "0.99", "Small gem pack"},
            {"gem_pack_large", "4.99", "Large gem pack"},
            {"premium_upgrade", "9.99", "Premium upgrade"}};
    /** recharge presets: id -> coins (1 coin for 1 dollar) */
    private static final String[][] PRESETS = {{"4", "50"}, {"1", "5"}, {"3", "20"}, {"2", "10"}};
    /** id, payType, payhost (may be paid on the host), payClient (paid inside the app), logo colour */
    private static final String[][] PAY_METHODS = {
            {"1", "balance", "false", "true", "FFB300"},
            {"2", "braintreePayPal", "false", "true", "003087"},
            {"3", "braintreeCreditCard", "false", "true", "2E7D32"},
            {"4", "bitpay", "true", "false", "F57C00"},
            {"5", "rapyd", "true", "true", "6A1B9A"},
            {"6", "adyen", "false", "true", "00897B"}};

    private static class Order {
        String orderNo;
        boolean purchase;
        String productId;
        String developerPayload;
        BigDecimal amount;
        BigDecimal coins;
        boolean paid;
        String purchaseToken;
        long purchaseTime;
        boolean consumed;
        String pendingPaymentData;
    }

    private final HttpServer server;
    private final String packageName;
    private final KeyPair keyPair;
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<String[]> requestLog = new ArrayList<>();
    private BigDecimal cash = BigDecimal.ZERO.setScale(2);
    private boolean approvePayments;
    private boolean actionOnNextPayment;
    private int discountPercent = 100;
    private int counter;

    public BackendStandIn(String packageName) throws IOException {
        this.packageName = packageName;
        try {
            keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Adds to the user's cash, as a top-up outside the app would. */
    public synchronized void fundCash(String amount) {
        cash = cash.add(new BigDecimal(amount));
    }

    /** From now on payments are approved. */
    public synchronized void approvePayments() {
        approvePayments = true;
    }

    /** The next execPay answers with an action that execPaySupplement must complete. */
    public synchronized void answerNextPaymentWithAction() {
        actionOnNextPayment = true;
    }

    /** The percentage of the price paid for recharges: below 100 is a promotion. */
    public synchronized void setDiscountPercent(int percent) {
        discountPercent = percent;
    }

    /** Signs the purchase data (SHA1withRSA) that the game receives. */
    public PublicKey publicKey() {
        return keyPair.getPublic();
    }

    /** The form fields of each request that reached path, oldest first. */
    public synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> list = new ArrayList<>();
        for (String[] entry : requestLog) {
            if (entry[0].equals(path)) {
                list.add(parseForm(entry[1]));
            }
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] bytes = null;
        String type = "application/json; charset=utf-8";
        synchronized (this) {
            requestLog.add(new String[]{path, body});
            if (path.startsWith("/pay/")) {
                bytes = payPage(parseForm(exchange.getRequestURI().getQuery()).get("orderNo")).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else if (path.startsWith("/logo/")) {
                bytes = logo(path.substring("/logo/".length()).replace(".png", ""));
                type = "image/png";
            } else {
                JsonElement reply = answer(path, parseForm(body));
                bytes = reply == null ? null : reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The app posts its form unencoded: fields split at '&', names at the first '='. */
    private static Map<String, String> parseForm(String form) {
        Map<String, String> map = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String field : form.split("&")) {
                int eq = field.indexOf('=');
                map.put(eq < 0 ? field : field.substring(0, eq), eq < 0 ? "" : field.substring(eq + 1));
            }
        }
        return map;
    }

    /** A pay method's logo: a solid block in the method's colour. */
    private static byte[] logo(String payType) throws IOException {
        for (String[] method : PAY_METHODS) {
            if (method[1].equals(payType)) {
                BufferedImage image = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 64; x++) {
                    for (int y = 0; y < 40; y++) {
                        image.setRGB(x, y, Integer.parseInt(method[4], 16));
                    }
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                return png.toByteArray();
            }
        }
        return null;
    }

    private JsonElement answer(String path, Map<String, String> form) {
        if (path.equals("/v1/token/userRefreshToken")) {
            if (isEmpty(form.get("refreshToken"))) {
                return fail("refreshToken is required");
            }
            counter++;
            JsonObject data = new JsonObject();
            data.addProperty("token", "token-" + counter + "-" + UUID.randomUUID());
            data.addProperty("refreshToken", "refresh-" + counter + "-" + UUID.randomUUID());
            return ok(data);
        }
        if (!path.startsWith("/v1/") && !path.startsWith("/v2/")) {
            return null;
        }
        if (isEmpty(form.get("token")) || "null".equals(form.get("token"))) {
            return fail("Please log in again");
        }
        switch (path) {
            case "/v1/recordLoginBehavior":
                return ok(new JsonObject());
            case "/v2/goods/getAppSkuDetails":
                return skuDetails(form);
            case "/v2/order/beforeCreateShowData":
                return beforeCreateShowData(form.get("productId"));
            case "/v2/payment/payTypeList":
                return list(payMethods("1".equals(form.get("useType"))));
            case "/v1/goodsRecharge/showListData":
                return list(presets());
            case "/v2/order/create":
                return createOrder(form);
            case "/v1/orderRecharge/create":
                return createRecharge(form);
            case "/v1/pay/execPay":
                return execPay(orders.get(form.get("orderNo")), form.get("extraData"));
            case "/v1/pay/execPaySupplement":
                return execPaySupplement(orders.get(form.get("orderNo")), form.get("extraData"));
            case "/v1/order/query":
            case "/v1/orderRecharge/query":
                return query(orders.get(form.get("orderNo")));
            case "/v1/order/formatOrderData":
                Order order = orders.get(form.get("orderNo"));
                return order != null && order.purchase && order.paid ? ok(orderData(order)) : fail("Order is not paid");
            case "/v1/getPurchases":
                return purchases();
            case "/v1/order/consumePurchase":
                return consume(form.get("purchaseToken"));
            default:
                return fail("Unknown request " + path);
        }
    }

    private JsonElement skuDetails(Map<String, String> form) {
        JsonArray details = new JsonArray();
        JsonArray ids = JsonParser.parseString(form.get("skusBundle")).getAsJsonObject().getAsJsonArray("ITEM_ID_LIST");
        for (JsonElement id : ids) {
            String[] sku = sku(id.getAsString());
            if (sku != null) {
                JsonObject detail = new JsonObject();
                detail.addProperty("productId", sku[0]);
                detail.addProperty("type", form.get("type"));
                detail.addProperty("price", SYMBOL + sku[1]);
                detail.addProperty("price_amount_micros", micros(new BigDecimal(sku[1])));
                detail.addProperty("price_currency_code", CURRENCY);
                detail.addProperty("title", sku[2]);
                detail.addProperty("description", sku[2]);
                details.add(detail);
            }
        }
        return list(details);
    }

    private JsonElement beforeCreateShowData(String productId) {
        String[] sku = sku(productId);
        if (sku == null) {
            return fail("Unknown product " + productId);
        }
        JsonObject data = new JsonObject();
        data.addProperty("goodsDiscount", discountPercent == 100 ? "0" : String.valueOf(discountPercent / 100.0));
        JsonObject skuData = new JsonObject();
        skuData.addProperty("price", sku[1]);
        skuData.addProperty("symbol", SYMBOL);
        JsonObject appSkuInfo = new JsonObject();
        appSkuInfo.add("data", skuData);
        data.add("appSkuInfo", appSkuInfo);
        JsonObject userData = new JsonObject();
        userData.addProperty("userCash", cash.toPlainString());
        userData.addProperty("symbol", SYMBOL);
        data.add("userData", userData);
        return ok(data);
    }

    private JsonArray payMethods(boolean forRecharge) {
        JsonArray methods = new JsonArray();
        for (String[] method : PAY_METHODS) {
            if (forRecharge && method[1].equals("balance")) {
                continue;
            }
            JsonObject json = new JsonObject();
            json.addProperty("id", method[0]);
            json.addProperty("payType", method[1]);
            json.addProperty("logo", url() + "/logo/" + method[1] + ".png");
            json.addProperty("state", "EUROPE");
            json.addProperty("payhost", Boolean.parseBoolean(method[2]));
            json.addProperty("payClient", Boolean.parseBoolean(method[3]));
            methods.add(json);
        }
        return methods;
    }

    private JsonArray presets() {
        JsonArray presets = new JsonArray();
        for (String[] preset : PRESETS) {
            JsonObject json = new JsonObject();
            json.addProperty("id", preset[0]);
            json.addProperty("price", preset[1]);
            json.addProperty("marketPrice", discounted(new BigDecimal(preset[1])).toPlainString());
            json.addProperty("discount", String.valueOf(discountPercent));
            presets.add(json);
        }
        return presets;
    }

    private JsonElement createOrder(Map<String, String> form) {
        String[] sku = sku(form.get("productId"));
        String payType = payType(form.get("payType"));
        if (sku == null || payType == null) {
            return fail("Unknown product or pay method");
        }
        BigDecimal price = new BigDecimal(sku[1]);
        if (payType.equals("balance") && cash.compareTo(price) < 0) {
            return fail("Insufficient balance");
        }
        Order order = newOrder(true, price);
        order.productId = sku[0];
        order.developerPayload = form.get("developerPayload");
        JsonObject data = new JsonObject();
        data.addProperty("orderNo", order.orderNo);
        addAmount(data, order);
        if (payType.equals("balance")) {
            cash = cash.subtract(price);
            pay(order);
            data.add("orderData", orderData(order));
        }
        data.add("payData", payData(order, payType));
        return ok(data);
    }

    private JsonElement createRecharge(Map<String, String> form) {
        String payType = payType(form.get("payType"));
        BigDecimal coins = null;
        BigDecimal amount = null;
        if ("0".equals(form.get("goodsId"))) {
            coins = amount = new BigDecimal(form.get("customPrice"));
        } else {
            for (String[] preset : PRESETS) {
                if (preset[0].equals(form.get("goodsId"))) {
                    coins = new BigDecimal(preset[1]);
                    amount = discounted(coins);
                }
            }
        }
        if (payType == null || payType.equals("balance") || amount == null || amount.signum() <= 0) {
            return fail("Unknown recharge, amount or pay method");
        }
        Order order = newOrder(false, amount);
        order.coins = coins;
        JsonObject orderData = new JsonObject();
        orderData.addProperty("orderNo", order.orderNo);
        addAmount(orderData, order);
        JsonObject data = new JsonObject();
        data.add("orderData", orderData);
        data.add("payData", payData(order, payType));
        return ok(data);
    }

    private Order newOrder(boolean purchase, BigDecimal amount) {
        Order order = new Order();
        // purchase order numbers start with "1", recharge ones with "2"
        order.orderNo = (purchase ? "1" : "2") + String.format("%08d", ++counter);
        order.purchase = purchase;
        order.amount = amount.setScale(2, RoundingMode.HALF_UP);
        orders.put(order.orderNo, order);
        return order;
    }

    private static void addAmount(JsonObject json, Order order) {
        json.addProperty("currency", CURRENCY);
        json.addProperty("realAmount", order.amount.toPlainString());
        json.addProperty("realAmountMicros", micros(order.amount));
    }

    private JsonObject payData(Order order, String payType) {
        JsonObject payData = new JsonObject();
        payData.addProperty("isPay", order.paid ? 1 : 0);
        payData.addProperty("isPullPay", order.paid ? 0 : 1);
        JsonObject result = new JsonObject();
        if (payType.equals("bitpay") || payType.equals("rapyd")) {
            result.addProperty("redirectUrl", URLEncoder.encode(url() + "/pay/" + payType + "?orderNo=" + order.orderNo, StandardCharsets.UTF_8));
        } else if (payType.startsWith("braintree")) {
            String clientToken = "{\"orderNo\":\"" + order.orderNo + "\",\"authorizationFingerprint\":\"" + UUID.randomUUID() + "\"}";
            result.addProperty("token", Base64.getEncoder().encodeToString(clientToken.getBytes(StandardCharsets.UTF_8)));
        } else if (payType.equals("adyen")) {
            JsonObject scheme = new JsonObject();
            scheme.addProperty("type", "scheme");
            scheme.addProperty("name", "Credit Card");
            JsonArray paymentMethods = new JsonArray();
            paymentMethods.add(scheme);
            result.add("paymentMethods", paymentMethods);
        }
        if (!order.paid) {
            payData.add("result", result);
        }
        return payData;
    }

    private String payPage(String orderNo) {
        Order order = orders.get(orderNo);
        if (order == null || order.paid) {
            return "<html><body>Unknown or already paid order</body></html>";
        }
        if (!approvePayments) {
            return "<html><body>Payment declined</body></html>";
        }
        pay(order);
        return "<html><body>Payment received</body></html>";
    }

    private JsonElement execPay(Order order, String extraData) {
        if (order == null || order.paid || isEmpty(extraData)) {
            return fail("Unknown or already paid order");
        }
        JsonObject extra = decodeExtraData(extraData);
        if (extra.has("nonce") ? isEmpty(extra.get("nonce").getAsString()) : !extra.has("stateData")) {
            return fail("No payment instrument");
        }
        if (actionOnNextPayment) {
            actionOnNextPayment = false;
            order.pendingPaymentData = UUID.randomUUID().toString();
            JsonObject action = new JsonObject();
            action.addProperty("type", "threeDS2Challenge");
            action.addProperty("paymentData", order.pendingPaymentData);
            return paymentResult(order, action, "ChallengeShopper", true);
        }
        return settle(order);
    }

    private JsonElement execPaySupplement(Order order, String extraData) {
        if (order == null || order.paid || order.pendingPaymentData == null || isEmpty(extraData)) {
            return fail("No payment waits for details");
        }
        JsonObject stateData = decodeExtraData(extraData).getAsJsonObject("stateData");
        if (stateData == null || !stateData.has("paymentData")
                || !order.pendingPaymentData.equals(stateData.get("paymentData").getAsString())) {
            return fail("Unknown payment details");
        }
        order.pendingPaymentData = null;
        return settle(order);
    }

    private JsonElement settle(Order order) {
        if (!approvePayments) {
            return paymentResult(order, new JsonObject(), "Refused", false);
        }
        pay(order);
        return paymentResult(order, new JsonObject(), "Authorised", true);
    }

    /** A declined payment still carries its payData, with the result code. */
    private static JsonObject paymentResult(Order order, JsonObject action, String resultCode, boolean success) {
        JsonObject payData = new JsonObject();
        payData.addProperty("orderNo", order.orderNo);
        payData.add("action", action);
        payData.addProperty("resultCode", resultCode);
        JsonObject data = new JsonObject();
        data.add("payData", payData);
        JsonObject reply = success ? ok(data) : fail("Payment declined");
        reply.add("data", data);
        return reply;
    }

    /** A JSON object ({"nonce": …}) or Base64 of one ({"stateData": …}); padding may be cut. */
    private static JsonObject decodeExtraData(String extraData) {
        String json = extraData.startsWith("{") ? extraData
                : new String(Base64.getMimeDecoder().decode(extraData), StandardCharsets.UTF_8);
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private void pay(Order order) {
        order.paid = true;
        if (order.purchase) {
            order.purchaseToken = UUID.randomUUID().toString();
            order.purchaseTime = System.currentTimeMillis();
        } else {
            cash = cash.add(order.coins);
        }
    }

    private JsonElement query(Order order) {
        if (order == null) {
            return fail("Unknown order");
        }
        JsonObject data = new JsonObject();
        data.addProperty("orderNo", order.orderNo);
        data.addProperty("payStatus", order.paid ? "1" : "0");
        return ok(data);
    }

    private JsonObject orderData(Order order) {
        JsonObject purchase = new JsonObject();
        purchase.addProperty("orderId", order.orderNo);
        purchase.addProperty("packageName", packageName);
        purchase.addProperty("productId", order.productId);
        purchase.addProperty("purchaseTime", order.purchaseTime);
        purchase.addProperty("purchaseToken", order.purchaseToken);
        purchase.addProperty("developerPayload", order.developerPayload);
        purchase.addProperty("purchaseState", 0);
        JsonObject orderData = new JsonObject();
        orderData.addProperty("RESPONSE_CODE", 0);
        orderData.add("INAPP_PURCHASE_DATA", purchase);
        orderData.addProperty("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
        return orderData;
    }

    private JsonElement purchases() {
        JsonArray items = new JsonArray();
        JsonArray dataList = new JsonArray();
        JsonArray signatures = new JsonArray();
        for (Order order : orders.values()) {
            if (order.purchase && order.paid && !order.consumed) {
                JsonObject purchase = new JsonObject();
                purchase.addProperty("productId", order.productId);
                purchase.addProperty("purchaseTime", order.purchaseTime);
                purchase.addProperty("developerPayload", order.developerPayload);
                purchase.addProperty("purchaseToken", order.purchaseToken);
                items.add(order.productId);
                dataList.add(purchase);
                signatures.add(sign(purchase.toString()));
            }
        }
        JsonObject data = new JsonObject();
        data.add("INAPP_PURCHASE_ITEM_LIST", items);
        data.add("INAPP_PURCHASE_DATA_LIST", dataList);
        data.add("INAPP_DATA_SIGNATURE_LIST", signatures);
        return ok(data);
    }

    private JsonElement consume(String purchaseToken) {
        for (Order order : orders.values()) {
            if (order.purchase && order.paid && !order.consumed && order.purchaseToken.equals(purchaseToken)) {
                order.consumed = true;
                return ok(new JsonObject());
            }
        }
        return fail("Item not owned");
    }

    private String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String[] sku(String productId) {
        for (String[] sku : CATALOGUE) {
            if (sku[0].equals(productId)) {
                return sku;
            }
        }
        return null;
    }

    private static String payType(String id) {
        for (String[] method : PAY_METHODS) {
            if (method[0].equals(id)) {
                return method[1];
            }
        }
        return null;
    }

    private BigDecimal discounted(BigDecimal price) {
        return price.multiply(BigDecimal.valueOf(discountPercent)).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
    }

    private static long micros(BigDecimal amount) {
        return amount.movePointRight(6).longValueExact();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static JsonObject list(JsonArray array) {
        JsonObject data = new JsonObject();
        data.add("data", array);
        return ok(data);
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("codeMsg", "");
        reply.add("data", data);
        return reply;
    }

    private static JsonObject fail(String codeMsg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", false);
        reply.addProperty("codeMsg", codeMsg);
        return reply;
    }
}
