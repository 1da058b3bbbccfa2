/*
 * Stand-in for the game platform's server (accounts, roles, unread states, orders, update files), which can't be had here:
 * a small HTTP server on this machine, at the address that SDKConfig.SERVER_URL names, started by the tests and the
 * start example. POST /api/<name> takes form fields and answers {result, msg, data}; GET /files/<name> serves a file
 * of its folder; GET /kefu?token= is the customer-service page of the account.
 */
package standin;

import com.qualevel.gamesdk.crop.SDKConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlatformServer {
    /** The server's own switch of the SDK's functions (sdk_state): 1 on, 0 off. */
    public static volatile int sdkState = 1;
    /** Each order that a paid purchase reported, with its fields. */
    public static final List<Map<String, String>> orders = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private static final String[] UNREAD_STATES = {"ac_state", "ac_state_flag", "fb_state", "fb_state_flag"};
    private static final Map<String, Map<String, String>> accounts = new HashMap<>();
    private static final Map<String, Map<String, String>> byToken = new HashMap<>();
    private static HttpServer server;

    /** Starts the server once; files are served from the given folder. */
    public static synchronized void start(final File files) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(SDKConfig.SERVER_URL).getPort()), 0);
        server.createContext("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> fields = form(IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
                answer(exchange, 200, api(exchange.getRequestURI().getPath().substring(5), fields).toString());
            }
        });
        server.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(files, new File(exchange.getRequestURI().getPath()).getName());
                if (file.isFile()) {
                    exchange.sendResponseHeaders(200, file.length());
                    FileUtils.copyFile(file, exchange.getResponseBody());
                    exchange.close();
                } else {
                    answer(exchange, 404, "not found");
                }
            }
        });
        server.createContext("/kefu", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> account = byToken.get(form(exchange.getRequestURI().getRawQuery()).get("token"));
                answer(exchange, account == null ? 403 : 200, account == null ? "not logged in"
                        : "<html><body>Customer service for " + account.get("USERNAME") + "</body></html>");
            }
        });
        server.start();
    }

    /** Stops the server, as when it can't be reached. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static synchronized JSONObject api(String name, Map<String, String> fields) {
        String accountName = fields.get("account");
        Map<String, String> account;
        switch (name) {
            case "register":
                if (accountName == null || accountName.trim().isEmpty()) {
                    return answer(0, "Please enter an account", null);
                }
                if (accounts.containsKey(accountName)) {
                    return answer(0, "The account " + accountName + " is already taken", null);
                }
                return logIn(newAccount(accountName, fields.get("password")));
            case "login":
                account = accounts.get(accountName);
                if (account == null || !account.get("password").equals(fields.get("password"))) {
                    return answer(0, "Wrong account or password", null);
                }
                return logIn(account);
            case "guest":
                accountName = "guest_" + fields.get("device");
                account = accounts.get(accountName);
                return logIn(account != null ? account : newAccount(accountName, ""));
        }
        account = byToken.get(fields.get("token"));
        if (account == null) {
            return answer(0, "Not logged in", null);
        }
        switch (name) {
            case "unread/get":
                JSONObject data = new JSONObject();
                try {
                    data.put("sdk_state", sdkState);
                    for (String state : UNREAD_STATES) {
                        data.put(state, Integer.parseInt(account.get(state)));
                    }
                } catch (Exception e) {
                    return answer(0, e.toString(), null);
                }
                return answer(1, "OK", data);
            case "unread/set":
                for (String state : UNREAD_STATES) {
                    if (fields.containsKey(state)) {
                        account.put(state, fields.get(state));
                    }
                }
                return answer(1, "OK", null);
            case "role":
                account.put("serverId", fields.get("serverId"));
                account.put("roleId", fields.get("roleId"));
                account.put("roleName", fields.get("roleName"));
                return answer(1, "OK", null);
            case "order":
                fields.put("userId", account.get("USERID"));
                orders.add(fields);
                return answer(1, "OK", null);
            default:
                return answer(0, "Unknown request " + name, null);
        }
    }

    private static Map<String, String> newAccount(String accountName, String password) {
        Map<String, String> account = new HashMap<>();
        account.put("USERID", String.valueOf(100000 + accounts.size()));
        account.put("USERNAME", accountName);
        account.put("password", password == null ? "" : password);
        for (String state : UNREAD_STATES) {
            account.put(state, "1"); // a new account has a welcome activity and message unread
        }
        accounts.put(accountName, account);
        return account;
    }

    private static JSONObject logIn(Map<String, String> account) {
        String token = UUID.randomUUID().toString();
        byToken.put(token, account);
        JSONObject data = new JSONObject();
        try {
            data.put("USERID", account.get("USERID"));
            data.put("USERNAME", account.get("USERNAME"));
            data.put("TIMESTAMP", String.valueOf(System.currentTimeMillis() / 1000));
            data.put("GAME_TOKEN", token);
        } catch (Exception e) {
            return answer(0, e.toString(), null);
        }
        return answer(1, "OK", data);
    }

    private static JSONObject answer(int result, String msg, JSONObject data) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("result", result).put("msg", msg).put("data", data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return answer;
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> form(String query) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }
}
