/*
 * Stand-in for the monitoring service that the app talks to, which can't be had here.
 * A small working replacement: it keeps accounts, monitors, checks and log entries in memory,
 * answers userapi.php and monitorapi.php under any path on 127.0.0.1, and really checks each
 * active monitor (HTTP GET for websites, TCP connect for services, ping for port 1).
 *
 * Start: java stubs/MonitorServer.java PORT [CHECK_SECONDS]
 * The app's ServerUrl is then http://127.0.0.1:PORT/monitor/api/
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Each request is routed by how its path ends, any other path gets 404, and a RuntimeException
 * inside a handler becomes {"success":0}. Every call except register must match email and
 * app_password. Monitor calls also need the monitor's user_id to equal the caller's, and
 * addupdateserver with server_id "00" creates a new monitor. Shared maps, id counters and failure
 * counts change only under the class lock, while probes run outside it, so an added or updated
 * active monitor is probed right after the lock is released. A monitor turns off only after
 * warning_threshold failures in a row, and each on or off change is appended to its log.
 */
public class MonitorServer {

    static final String[] USER_FIELDS = {"user_id", "email", "name", "mobile", "firstname", "lastname",
            "address1", "address2", "city", "state", "zip", "country"};
    static final String[] MONITOR_FIELDS = {"server_id", "ip", "port", "label", "type", "status", "last_online",
            "last_check", "active", "email", "pushover", "warning_threshold", "warning_threshold_counter", "user_id"};

    static class Check {
        long time;
        boolean up;
        double latency;
        String message;
    }

    static class Monitor {
        Map<String, String> fields = new LinkedHashMap<>();
        int failures;
        List<Check> checks = new ArrayList<>();
        List<Check> logs = new ArrayList<>(); // status changes, told by message
    }

    static final Map<String, Map<String, String>> accounts = new HashMap<>(); // by email, with app_password
    static final Map<String, Monitor> monitors = new LinkedHashMap<>();
    static int nextUserId = 1;
    static int nextServerId = 1;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        int checkSeconds = args.length > 1 ? Integer.parseInt(args[1]) : 60;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", MonitorServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(MonitorServer::checkAll,
                checkSeconds, checkSeconds, TimeUnit.SECONDS);
        System.out.println("MonitorServer listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI());
        String answer;
        try {
            if (path.endsWith("userapi.php")) {
                answer = userApi(q);
            } else if (path.endsWith("monitorapi.php")) {
                answer = monitorApi(q);
            } else {
                answer = null;
            }
        } catch (RuntimeException e) {
            answer = fail();
        }
        byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> query(URI uri) {
        Map<String, String> q = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    static String fail() {
        return "{\"success\":0}";
    }

    static synchronized Map<String, String> account(Map<String, String> q) {
        Map<String, String> account = accounts.get(q.get("email"));
        if (account == null || !account.get("app_password").equals(q.get("app_password"))) {
            return null;
        }
        return account;
    }

    static synchronized String userApi(Map<String, String> q) {
        String tag = String.valueOf(q.get("tag"));
        if (tag.equals("register")) {
            String email = q.get("email");
            if (email == null || email.isEmpty() || accounts.containsKey(email)) {
                return fail();
            }
            Map<String, String> account = new HashMap<>();
            for (String field : USER_FIELDS) {
                account.put(field, "");
            }
            account.put("user_id", String.valueOf(nextUserId++));
            account.put("email", email);
            account.put("app_password", q.get("app_password"));
            copy(q, account, "name", "mobile", "firstname", "lastname");
            accounts.put(email, account);
            return "{\"success\":1}";
        }
        Map<String, String> account = account(q);
        if (account == null) {
            return fail();
        }
        switch (tag) {
            case "login":
                account.put("phone_type", q.get("phone_type"));
                account.put("devicetoken", q.get("devicetoken"));
                return "{\"success\":1,\"user\":" + json(account, USER_FIELDS) + "}";
            case "profileupdate":
                copy(q, account, "name", "mobile", "firstname", "lastname", "address1", "address2",
                        "city", "state", "zip", "country");
                return "{\"success\":1}";
            case "changepass":
                String password = q.get("password");
                if (password == null || password.isEmpty()) {
                    return fail();
                }
                account.put("app_password", password);
                return "{\"success\":1}";
            default:
                return fail();
        }
    }

    static String monitorApi(Map<String, String> q) {
        Monitor checkNow = null;
        String answer;
        synchronized (MonitorServer.class) {
            Map<String, String> account = account(q);
            if (account == null) {
                return fail();
            }
            String userId = account.get("user_id");
            String tag = String.valueOf(q.get("tag"));
            if (tag.equals("serverlist")) {
                StringBuilder list = new StringBuilder();
                for (Monitor m : monitors.values()) {
                    if (m.fields.get("user_id").equals(userId)) {
                        list.append(list.length() == 0 ? "" : ",").append(json(m.fields, MONITOR_FIELDS));
                    }
                }
                return "{\"success\":1,\"server\":[" + list + "]}";
            }
            String serverId = String.valueOf(q.get("server_id"));
            Monitor monitor = monitors.get(serverId);
            if (tag.equals("addupdateserver") && serverId.equals("00")) {
                monitor = new Monitor();
                serverId = String.valueOf(nextServerId++);
                monitor.fields.put("server_id", serverId);
                monitor.fields.put("last_online", "");
                monitor.fields.put("last_check", "");
                monitor.fields.put("pushover", "no");
                monitor.fields.put("user_id", userId);
                monitors.put(serverId, monitor);
            } else if (monitor == null || !monitor.fields.get("user_id").equals(userId)) {
                return fail();
            }
            switch (tag) {
                case "addupdateserver":
                    copy(q, monitor.fields, "ip", "port", "label", "type", "status", "active", "warning_threshold");
                    monitor.fields.put("email", String.valueOf(q.get("emailalert")));
                    monitor.fields.put("warning_threshold_counter", String.valueOf(q.get("timeout")));
                    monitor.failures = 0;
                    checkNow = monitor;
                    answer = "{\"success\":1,\"server_id\":\"" + serverId + "\"}";
                    break;
                case "deleteserver":
                    monitors.remove(serverId);
                    return "{\"success\":1}";
                case "serveruptime":
                    return uptime(monitor, Double.parseDouble(q.get("HoursUnit")));
                case "serverlogs":
                    return logs(monitor, Double.parseDouble(q.get("days")));
                default:
                    return fail();
            }
        }
        check(checkNow);
        return answer;
    }

    static String uptime(Monitor monitor, double hours) {
        long since = System.currentTimeMillis() - (long) (hours * 3600000);
        StringBuilder points = new StringBuilder();
        int total = 0;
        int up = 0;
        double latency = 0;
        for (Check c : monitor.checks) {
            if (c.time >= since) {
                points.append(total == 0 ? "" : ",").append("{\"datetime\":\"").append(format(c.time))
                        .append("\",\"latency\":").append(c.latency).append("}");
                total++;
                up += c.up ? 1 : 0;
                latency += c.latency;
            }
        }
        if (total == 0) {
            return "{\"success\":0,\"server\":[]}";
        }
        return "{\"success\":1,\"server\":[" + points + "],\"average_latency\":" + latency / total
                + ",\"uptime\":" + Math.round(100.0 * up / total) + "}";
    }

    static String logs(Monitor monitor, double days) {
        long since = System.currentTimeMillis() - (long) (days * 86400000);
        StringBuilder list = new StringBuilder();
        for (Check log : monitor.logs) {
            if (log.time >= since) {
                Map<String, String> entry = new HashMap<>();
                entry.put("datetime", format(log.time));
                entry.put("type", "status");
                entry.put("message", log.message);
                list.append(list.length() == 0 ? "" : ",").append(json(entry, "type", "message", "datetime"));
            }
        }
        return "{\"success\":1,\"server\":[" + list + "]}";
    }

    static void checkAll() {
        List<Monitor> all;
        synchronized (MonitorServer.class) {
            all = new ArrayList<>(monitors.values());
        }
        for (Monitor m : all) {
            check(m);
        }
    }

    /** Probes an active monitor outside the lock, then records the check and any change of status. */
    static void check(Monitor monitor) {
        String type, ip, port, threshold, timeout;
        synchronized (MonitorServer.class) {
            if (!"yes".equals(monitor.fields.get("active"))) {
                return;
            }
            type = monitor.fields.get("type");
            ip = monitor.fields.get("ip");
            port = monitor.fields.get("port");
            threshold = monitor.fields.get("warning_threshold");
            timeout = monitor.fields.get("warning_threshold_counter");
        }
        int timeoutMs = 1000 * Math.max(1, parseInt(timeout, 10));
        long start = System.nanoTime();
        String error = probe(type, ip, port, timeoutMs);
        Check check = new Check();
        check.time = System.currentTimeMillis();
        check.latency = (System.nanoTime() - start) / 1e9;
        check.up = error == null;
        synchronized (MonitorServer.class) {
            monitor.checks.add(check);
            Map<String, String> f = monitor.fields;
            f.put("last_check", format(check.time));
            String name = f.get("label") + " (" + ip + (type.equals("website") ? "" : ":" + port) + ")";
            if (check.up) {
                monitor.failures = 0;
                f.put("last_online", format(check.time));
                if (!"on".equals(f.get("status"))) {
                    f.put("status", "on");
                    log(monitor, check, "Server " + name + " is ON again");
                }
            } else if (++monitor.failures >= Math.max(1, parseInt(threshold, 1)) && !"off".equals(f.get("status"))) {
                f.put("status", "off");
                log(monitor, check, "Server " + name + " is OFF: " + error);
            }
        }
    }

    /** Returns null when the monitor answers, else why it does not. */
    static String probe(String type, String ip, String port, int timeoutMs) {
        try {
            if ("website".equals(type)) {
                HttpURLConnection connection = (HttpURLConnection) URI.create(ip).toURL().openConnection();
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                int code = connection.getResponseCode();
                connection.disconnect();
                return code < 400 ? null : "HTTP status " + code;
            }
            if ("1".equals(port)) {
                return InetAddress.getByName(ip).isReachable(timeoutMs) ? null : "no answer to ping";
            }
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)), timeoutMs);
            }
            return null;
        } catch (Exception e) {
            return e.getClass().getSimpleName() + (e.getMessage() == null ? "" : " " + e.getMessage());
        }
    }

    static void log(Monitor monitor, Check check, String message) {
        check.message = message;
        monitor.logs.add(check);
    }

    static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    static void copy(Map<String, String> from, Map<String, String> to, String... keys) {
        for (String key : keys) {
            if (from.containsKey(key)) {
                to.put(key, from.get(key));
            }
        }
    }

    static String json(Map<String, String> map, String... keys) {
        StringBuilder out = new StringBuilder("{");
        for (String key : keys) {
            out.append(out.length() == 1 ? "" : ",").append('"').append(key).append("\":\"");
            String value = String.valueOf(map.get(key));
            for (char c : value.toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        }
        return out.append('}').toString();
    }
}
