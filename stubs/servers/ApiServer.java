// Stand-in for the HTTP API server (/wialon/ajax.html: token login, unit search, custom fields)
// that can't be had here; the app's settings screen sends trip information to it. Run from the
// repo root:
//   java stubs/servers/ApiServer.java [port] [accounts file]

package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    /** One account of the data file: its password is also its API token, its login names its unit. */
    private record Account(String login, String password, long unit) {
    }

    private final int port;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> sessions = new HashMap<>();
    /** Custom fields of each unit: field id to {name, value}, kept JSON-escaped as received. */
    private final Map<Long, TreeMap<Long, String[]>> fields = new HashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public ApiServer(int port, Path accountsFile) throws IOException {
        this.port = port;
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(accountsFile)) {
            p.load(r);
        }
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("account.") && key.endsWith(".login")) {
                String prefix = key.substring(0, key.length() - "login".length());
                accounts.add(new Account(p.getProperty(key), p.getProperty(prefix + "password"),
                        Long.parseLong(p.getProperty(prefix + "unit").trim())));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Path.of(args.length > 1 ? args[1] : "stubs/servers/accounts.properties"));
        server.start();
        System.out.println("API server on http://127.0.0.1:" + server.port() + "/");
    }

    /** Binds 127.0.0.1:port and serves in a background thread. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/wialon/ajax.html", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The port it listens on (the bound one when started with port 0). */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Every request so far, as method and URL-decoded path and query. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!body.isEmpty()) {
            query = query == null ? body : query + "&" + body; // a form-encoded POST
        }
        Map<String, String> q = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                + (query == null ? "" : "?" + decode(query));
        System.out.println("<- " + request);
        requests.add(request);

        String answer = answer(q.getOrDefault("svc", ""), sessions.get(q.get("sid")),
                q.getOrDefault("params", "{}"));
        System.out.println("-> " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String svc, Account session, String params) {
        // Only the eid is returned here, where Wialon's token/login also answers with the user
        // object, the server time and more.
        if (svc.equals("token/login")) {
            for (Account account : accounts) {
                if (account.password().equals(unescape(string(params, "token")))) {
                    String eid = UUID.randomUUID().toString().replace("-", "");
                    sessions.put(eid, account);
                    return "{\"eid\":\"" + eid + "\"}";
                }
            }
            return "{\"error\":1}";
        }
        // Sessions here never expire, unlike Wialon, where a session ends after a few minutes
        // without requests.
        if (session == null) {
            return "{\"error\":1}";
        }
        if (svc.equals("core/search_items")) {
            for (Account account : accounts) {
                // Compares the whole mask with the login, ignoring case and every other search
                // setting; Wialon treats * in propValueMask as a wildcard, and its answer also
                // carries the search settings and item totals.
                if (account.login().equalsIgnoreCase(unescape(string(params, "propValueMask")))) {
                    return "{\"items\":[{\"id\":" + account.unit() + ",\"nm\":\"" + account.login() + "\"}]}";
                }
            }
            return "{\"items\":[]}";
        }
        if (svc.equals("item/update_custom_field")) {
            Long unit = number(params, "itemId");
            if (accounts.stream().noneMatch(a -> unit != null && a.unit() == unit)) {
                return "{\"error\":6}";
            }
            TreeMap<Long, String[]> unitFields = fields.computeIfAbsent(unit, u -> new TreeMap<>());
            String[] field = {string(params, "n"), string(params, "v")};
            Long id = number(params, "id");
            if (field[0] == null || field[1] == null) {
                return "{\"error\":4}";
            }
            if ("create".equals(string(params, "callMode"))) {
                id = 1L;
                while (unitFields.containsKey(id)) {
                    id++;
                }
            } else if (!"update".equals(string(params, "callMode")) || !unitFields.containsKey(id)) {
                return "{\"error\":4}";
            }
            unitFields.put(id, field);
            return "[" + id + ",{\"id\":" + id + ",\"n\":\"" + field[0] + "\",\"v\":\"" + field[1] + "\"}]";
        }
        return "{\"error\":2}"; // unknown service
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** A flat string value of the JSON, still escaped as JSON; null when absent. */
    private static String string(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** The text of an escaped JSON string (Gson writes \u003d for '=' and the like). */
    private static String unescape(String s) {
        if (s == null) {
            return null;
        }
        Matcher m = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(s);
        StringBuilder text = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String c = e.length() == 5 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                    : e.equals("n") ? "\n" : e.equals("t") ? "\t" : e.equals("r") ? "\r" : e;
            m.appendReplacement(text, Matcher.quoteReplacement(c));
        }
        return m.appendTail(text).toString();
    }

    private static Long number(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        return m.find() ? Long.valueOf(m.group(1)) : null;
    }
}
