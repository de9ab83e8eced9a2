/*
 * VIP and order requests to the app's server, whose address is the string resource server_url.
 * Each request runs on a ThreadHelper worker and reports to its CallBackListener from there. post
 * and execute are shared with the other modules: JSON goes out, and a reply whose "ok" is not true
 * comes back as onFail with the server's "msg".
 */
package com.bridavia.arcamera.module;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.base.BaseApplication;
import com.bridavia.arcamera.bean.ClientOrderEntity;
import com.bridavia.arcamera.utils.ThreadHelper;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class VipModule {

    interface Request {
        String[] run() throws Exception;
    }

    /**
     * Runs the request on a ThreadHelper worker (see call).
     */
    static void execute(CallBackListener cb, Request request) {
        ThreadHelper.getInstance().execute(() -> call(cb, request));
    }

    /**
     * Runs the request on the calling thread; its strings go to onSuccess, an exception's message
     * to onFail.
     */
    static void call(CallBackListener cb, Request request) {
        String[] result;
        try {
            result = request.run();
        } catch (Exception e) {
            cb.onFail(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        cb.onSuccess(result);
    }

    /**
     * Posts body to path on the server and returns the reply, on the calling thread.
     */
    static JSONObject post(String path, JSONObject body) throws Exception {
        URL url = new URL(BaseApplication.getContext().getString(R.string.server_url) + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            JSONObject reply = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            if (!reply.optBoolean("ok")) {
                throw new IOException(reply.optString("msg", "request failed"));
            }
            return reply;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The reply holds "vipEntity" with an integer "status", 1 meaning VIP.
     */
    static String vipStatus(String clientId) throws Exception {
        return post("vip/status", new JSONObject().put("clientId", clientId)).toString();
    }

    private static JSONObject toJson(ClientOrderEntity order) throws Exception {
        return new JSONObject().put("orderId", order.getOrderId()).put("clientId", order.getClientId())
                .put("channel", order.getChannel()).put("totalFee", order.getTotalFee())
                .put("status", order.getStatus());
    }

    public static void getVipStatus(String clientId, CallBackListener cb) {
        execute(cb, () -> new String[]{vipStatus(clientId)});
    }

    /**
     * Binds the device's local id to the account, so what was bought under the local id counts for
     * the account.
     */
    public static void localIdBindClient(String clientId, String localId, CallBackListener cb) {
        execute(cb, () -> new String[]{post("vip/bind",
                new JSONObject().put("clientId", clientId).put("localId", localId)).toString()});
    }

    /**
     * Creates the order on the server and sends the WeChat pay request built from its reply;
     * onSuccess(orderId) once WeChat has taken the request. The payment result comes later as the
     * "WXPay" broadcast from WXPayEntryActivity.
     */
    public static void addWXOrder(ClientOrderEntity order, CallBackListener cb) {
        execute(cb, () -> {
            JSONObject reply = post("order/add", toJson(order));
            order.setOrderId(reply.getString("orderId"));
            PayReq req = new PayReq();
            req.appId = reply.getString("appId");
            req.partnerId = reply.getString("partnerId");
            req.prepayId = reply.getString("prepayId");
            req.packageValue = reply.getString("packageValue");
            req.nonceStr = reply.getString("nonceStr");
            req.timeStamp = reply.getString("timeStamp");
            req.sign = reply.getString("sign");
            if (!BaseApplication.getWxApi().sendReq(req)) {
                throw new IOException("WeChat pay request not sent");
            }
            return new String[]{order.getOrderId()};
        });
    }

    /**
     * Creates the order on the server; onSuccess(orderId, orderInfo), orderInfo being the signed
     * string for PayTask.payV2.
     */
    public static void addAliOrder(ClientOrderEntity order, CallBackListener cb) {
        execute(cb, () -> {
            JSONObject reply = post("order/add", toJson(order));
            order.setOrderId(reply.getString("orderId"));
            return new String[]{order.getOrderId(), reply.getString("orderInfo")};
        });
    }

    /**
     * Asks the server to take the order's new status (1: paid); the server only accepts a payment
     * its billing side confirms.
     */
    public static void updateOrder(ClientOrderEntity order, CallBackListener cb) {
        execute(cb, () -> new String[]{post("order/update", toJson(order)).toString()});
    }
}
