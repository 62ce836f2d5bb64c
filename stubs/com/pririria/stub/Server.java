/*
 * Stand-in for the app's back end (its server), for local runs and tests: plain Java on loopback, in memory.
 */
package com.pririria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A stand-in for the app's back end, for local runs and tests. It serves the app's service calls
 * on 127.0.0.1 from memory: POST /service/action with form fields, JSON replies.
 */
public class Server {
    private final int mPort;
    private final String mVersion;
    private final int mReportSeconds;
    private HttpServer mHttp;

    private final Set<String> mPids = new HashSet<>();
    private final Map<String, String> mAccounts = new HashMap<>();
    private final Map<String, Map<String, String>> mRoutes = new HashMap<>();
    private final List<Report> mReports = new ArrayList<>();
    /** Cell samples: cell hex, lat, lon, rssi. */
    private final List<Object[]> mCellSamples = new ArrayList<>();
    private final List<Map<String, List<String>>> mWifiUploads = new ArrayList<>();

    private static class Report {
        String type;
        double lat, lon;
        long expires;
    }

    public Server(int port, String version, int reportSeconds) {
        mPort = port;
        mVersion = version;
        mReportSeconds = reportSeconds;
    }

    public void start() throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort), 0);
        mHttp.createContext("/", this::handle);
        mHttp.start();
    }

    public void stop() {
        mHttp.stop(0);
    }

    public int getPort() {
        return mHttp.getAddress().getPort();
    }

    /** The routes uploaded under a user, by name, as the JSON text sent. */
    public synchronized Map<String, String> getRoutes(String user) {
        Map<String, String> routes = mRoutes.get(user);
        return routes == null ? new LinkedHashMap<>() : new LinkedHashMap<>(routes);
    }

    /** Every Wi-Fi upload as its form fields (id, cell, lat, lon, bssid and level lists). */
    public synchronized List<Map<String, List<String>>> getWifiUploads() {
        return new ArrayList<>(mWifiUploads);
    }

    /** The cell samples uploaded, each {cell, lat, lon, rssi}. */
    public synchronized List<Object[]> getCellSamples() {
        return new ArrayList<>(mCellSamples);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, List<String>> p = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String reply;
        switch (ex.getRequestURI().getPath()) {
        case "/app/version":
            reply = "{\"version\":" + quote(mVersion) + "}";
            break;
        case "/app/login":
            reply = ok(mPids.contains(get(p, "pid")));
            break;
        case "/app/register":
            String pid = UUID.randomUUID().toString();
            mPids.add(pid);
            reply = "{\"pid\":" + quote(pid) + "}";
            break;
        case "/traffic/report":
            Report r = new Report();
            r.type = get(p, "type");
            r.lat = Double.parseDouble(get(p, "lat"));
            r.lon = Double.parseDouble(get(p, "lon"));
            r.expires = System.currentTimeMillis() + mReportSeconds * 1000L;
            mReports.add(r);
            reply = ok(true);
            break;
        case "/traffic/nearby":
            reply = nearby(get(p, "type"), Double.parseDouble(get(p, "lat")),
                    Double.parseDouble(get(p, "lon")), Double.parseDouble(get(p, "radius")));
            break;
        case "/account/sign":
            boolean free = !mAccounts.containsKey(get(p, "user"));
            if (free) {
                mAccounts.put(get(p, "user"), get(p, "password"));
            }
            reply = ok(free);
            break;
        case "/account/login":
            reply = ok(isAccount(p));
            break;
        case "/route/upload":
            boolean known = isAccount(p);
            if (known) {
                mRoutes.computeIfAbsent(get(p, "user"), u -> new LinkedHashMap<>()).put(get(p, "name"), get(p, "route"));
            }
            reply = ok(known);
            break;
        case "/cell/upload":
            List<String> cells = p.getOrDefault("cell", List.of());
            for (int i = 0; i < cells.size(); i++) {
                mCellSamples.add(new Object[] {cells.get(i), Double.parseDouble(p.get("lat").get(i)),
                        Double.parseDouble(p.get("lon").get(i)), Integer.parseInt(p.get("rssi").get(i))});
            }
            reply = ok(true);
            break;
        case "/wifi/upload":
            mWifiUploads.add(p);
            reply = ok(true);
            break;
        case "/location/lookup":
            reply = lookup(get(p, "cell"));
            break;
        default:
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private boolean isAccount(Map<String, List<String>> p) {
        String password = mAccounts.get(get(p, "user"));
        return password != null && password.equals(get(p, "password"));
    }

    /** Drops expired reports, then lists those of the type within radius metres. */
    private String nearby(String type, double lat, double lon, double radius) {
        long now = System.currentTimeMillis();
        mReports.removeIf(r -> r.expires <= now);
        StringBuilder sb = new StringBuilder("{\"reports\":[");
        for (Report r : mReports) {
            if (r.type.equals(type) && distance(lat, lon, r.lat, r.lon) <= radius) {
                if (sb.charAt(sb.length() - 1) != '[') {
                    sb.append(',');
                }
                sb.append("{\"latitude\":").append(r.lat).append(",\"longitude\":").append(r.lon)
                        .append(",\"exp_secs\":\"").append((r.expires - now + 999) / 1000).append("\"}");
            }
        }
        return sb.append("]}").toString();
    }

    /**
     * Answers from the cell's own samples, else from the samples of its area (the first 12 hex
     * digits) with lRssiBound 0xff, else with an empty object.
     */
    private String lookup(String cell) {
        List<Object[]> samples = new ArrayList<>();
        for (Object[] s : mCellSamples) {
            if (s[0].equals(cell)) {
                samples.add(s);
            }
        }
        boolean areaOnly = samples.isEmpty();
        if (areaOnly) {
            for (Object[] s : mCellSamples) {
                if (((String) s[0]).regionMatches(0, cell, 0, 12)) {
                    samples.add(s);
                }
            }
        }
        if (samples.isEmpty()) {
            return "{}";
        }
        double lat = 0, lon = 0;
        int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
        for (Object[] s : samples) {
            lat += (Double) s[1] / samples.size();
            lon += (Double) s[2] / samples.size();
            low = Math.min(low, (Integer) s[3]);
            high = Math.max(high, (Integer) s[3]);
        }
        double spread = 0;
        for (Object[] s : samples) {
            spread = Math.max(spread, distance(lat, lon, (Double) s[1], (Double) s[2]));
        }
        return "{\"latitude\":" + lat + ",\"longitude\":" + lon + ",\"hAccuracy\":" + Math.round(spread)
                + ",\"lRssiBound\":" + (areaOnly ? 0xff : low & 0xff)
                + ",\"hRssiBound\":" + (areaOnly ? 0xff : high & 0xff) + "}";
    }

    /** Haversine distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static Map<String, List<String>> parseForm(String body) {
        Map<String, List<String>> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
        }
        return form;
    }

    private static String get(Map<String, List<String>> form, String name) {
        List<String> values = form.get(name);
        return values == null ? null : values.get(0);
    }

    private static String ok(boolean ok) {
        return "{\"ok\":" + ok + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8086,
                args.length > 1 ? args[1] : "1.0", args.length > 2 ? Integer.parseInt(args[2]) : 1800);
        server.start();
        System.out.println(server.getPort());
    }
}
