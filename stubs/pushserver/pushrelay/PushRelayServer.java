// Stand-in for the push server at https://www.pushrelay.example, which cannot be had here: a small
// working replacement of the four calls the app makes. It reads its accounts and public keys from
// accounts.json beside this file at start; changes live in memory while it runs. It listens over
// HTTPS on 127.0.0.1:443 with a certificate for www.pushrelay.example that the build makes.
package pushrelay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every request under /mobiledevicelogin has its URL-encoded form body parsed and is answered
 * while holding this object's lock, the same lock that account and addEvent take. A wrong name or
 * password, an unknown path, or a key or subscription not found gives 403 with the body "refused".
 * An Enable value that does not parse as an integer gives 400, and otherwise the answer is 200
 * with a JSON body.
 */
public final class PushRelayServer {
    private final HttpsServer server;
    private final JSONObject data;

    private PushRelayServer(HttpsServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    /** Starts the server on the data file and key store named by the system properties
     * pushrelay.data and pushrelay.keystore (password changeit). */
    public static PushRelayServer start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("pushrelay.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        JSONObject data = new JSONObject(new String(
                Files.readAllBytes(Paths.get(System.getProperty("pushrelay.data"))), StandardCharsets.UTF_8));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        PushRelayServer relay = new PushRelayServer(server, data);
        server.createContext("/mobiledevicelogin", relay::handle);
        server.start();
        return relay;
    }

    public void stop() {
        server.stop(0);
    }

    /** The account with that name as it stands now, or null. */
    public synchronized JSONObject account(String name) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("name").equals(name)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    /** Adds an event to the account's history, as a sender of a notification does. */
    public synchronized void addEvent(String name, JSONObject event) throws JSONException {
        account(name).getJSONArray("history").put(event);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body;
        try {
            Map<String, String> form = parseForm(exchange.getRequestBody());
            synchronized (this) {
                body = answer(exchange.getRequestURI().getPath(), form);
            }
            status = body == null ? 403 : 200;
        } catch (JSONException | RuntimeException e) {
            body = null;
            status = 400;
        }
        byte[] bytes = (body == null ? "refused" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer's body, or null to refuse the request. */
    private String answer(String path, Map<String, String> form) throws JSONException {
        JSONObject account = account(form.get("Username"));
        if (account == null || !account.getString("password").equals(form.get("Password"))) {
            return null;
        }
        JSONArray subscriptions = account.getJSONArray("subscriptions");
        switch (path) {
            case "/mobiledevicelogin":
                account.put("device", new JSONObject().put("DeviceId", form.get("DeviceId"))
                        .put("UUID", form.get("UUID")));
                return new JSONObject().put("subscriptions", subscriptions)
                        .put("history", account.getJSONArray("history")).toString();
            case "/mobiledevicelogin/addpublicapikey": {
                JSONObject key = find(data.getJSONArray("publicKeys"), "key", form.get("PublicApiKey"));
                if (key == null) {
                    return null;
                }
                if (find(subscriptions, "apiKeySubscribe", key.getString("key")) == null) {
                    subscriptions.put(new JSONObject()
                            .put("applicationName", key.getString("applicationName"))
                            .put("applicationDescription", key.getString("applicationDescription"))
                            .put("enable", Integer.parseInt(form.get("Enable")))
                            .put("type", 3)
                            .put("owner", key.getString("owner"))
                            .put("apiKeySubscribe", key.getString("key")));
                }
                return "{}";
            }
            case "/mobiledevicelogin/delpublicapikey": {
                JSONObject subscription = find(subscriptions, "apiKeySubscribe", form.get("PublicApiKey"));
                if (subscription == null) {
                    return null;
                }
                for (int i = 0; i < subscriptions.length(); i++) {
                    if (subscriptions.getJSONObject(i) == subscription) {
                        subscriptions.remove(i);
                    }
                }
                return "{}";
            }
            case "/mobiledevicelogin/set": {
                JSONObject subscription = find(subscriptions, "apiKeySubscribe", form.get("apiKeySubscribe"));
                if (subscription == null
                        || !subscription.getString("applicationName").equals(form.get("Application"))) {
                    return null;
                }
                subscription.put("enable", Integer.parseInt(form.get("Enable")));
                return "{}";
            }
            default:
                return null;
        }
    }

    private static JSONObject find(JSONArray array, String field, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString(field).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
