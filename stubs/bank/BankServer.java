/*
 * Stand-in for the bank's server: a loopback HTTP server for POST /WBank/RefreshMotpPushID. It
 * answers RtnCode 0000 when every field the app sends is there and not empty, 0001 naming the
 * missing fields otherwise, and status 400 with RtnCode 0002 for a body that is not JSON.
 */
package bank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class BankServer {
    static final String[] FIELDS = {"sid", "acctNo", "serial", "pushId", "appId", "appName", "deviceOSType"};

    public final HttpServer server;
    /* the last body received */
    public volatile String lastBody;

    public BankServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/WBank/RefreshMotpPushID", this::refresh);
        server.start();
    }

    /* the address to give MainActivity.baseUrl */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void refresh(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        lastBody = body;
        int status = 200;
        String code;
        String desc;
        try {
            JSONObject request = new JSONObject(body);
            List<String> missing = new ArrayList<>();
            for (String field : FIELDS) {
                if (request.optString(field).isEmpty()) {
                    missing.add(field);
                }
            }
            code = missing.isEmpty() ? "0000" : "0001";
            desc = missing.isEmpty() ? "Push ID updated" : "Missing " + String.join(", ", missing);
        } catch (JSONException e) {
            status = 400;
            code = "0002";
            desc = "Body is not JSON";
        }
        byte[] reply;
        try {
            reply = new JSONObject().put("RespCode", new JSONObject().put("RtnCode", code).put("RtnDesc", desc))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
