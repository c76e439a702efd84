/*
 * Stand-in for the app's servers (which cannot be had here): one HTTP server on 127.0.0.1 that the
 * JVM's http(s).proxyHost/http(s).proxyPort send every http:// request and every https:// tunnel
 * to, routed by the requested host's port (8081, 14807, 80) and by path, and one HTTPS server for
 * those tunnels and for the place search, which the app reaches through AtlanAPI.HOST. Every answer is computed from stubs/server-data.json and the
 * request; replies are JSON with Content-Type charset=UTF-8 and Result 0, or the non-zero Result
 * the app handles (304: no drive log for the key, 401: unknown key, 404: unknown device).
 *
 * Paths: REQF101 (user key from MAC and account), REQF102 (screen index and reservations),
 * REQF105/106/107 (scheduled and recent destinations), REQB001 (drive log), REQA001 (navi info by
 * MAC), REQA003 (recent destinations), REQA005 (summary), REQA006 (last drive), REQA081/082/083
 * (distance, duration, average speed by WEEK, MONTH or YEAR), REQA091/092 (ranking by car type,
 * total), REQA093 (last parking), REQA094 (OBD codes), REQA095 (navi by TID), REQ0013 (boot image),
 * SafeCoin/Notice (notices and their pages), /maps/search.json (place search, JSONP), any POST
 * (multipart upload), and any other host (the internet probe).
 *
 * Run alone: java com.solronix.standin.ServerStandIn [data-file]
 */
package com.solronix.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServerStandIn implements AutoCloseable {

    /** The port the proxy settings name (README, pom). */
    public static final int HTTP_PORT = 18080;
    /** The HTTPS port AtlanAPI.HOST names, and where the proxy port tunnels https:// requests. */
    public static final int HTTPS_PORT = 18443;
    public static final String KEYSTORE = "stubs/server-cert.p12";
    public static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

    private final JsonObject data;
    private final HttpServer http;
    private final ServerSocket front;
    private final HttpsServer https;
    private final Map<String, String> keys = new HashMap<String, String>();
    private final Map<String, List<String[]>> reservations = new HashMap<String, List<String[]>>();
    private final Map<String, Set<String>> deletedRecent = new HashMap<String, Set<String>>();
    /** Each REQF102 as "key IDX[ VAL]", in arrival order. */
    public final List<String> screenIndexes = Collections.synchronizedList(new ArrayList<String>());
    /** The parts of the last upload: name to content. */
    public final Map<String, String> uploadedParts = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** Paths served so far, for tests that check a request was or was not made. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Paths of the app's server calls that came in plain HTTP, not through TLS. */
    public final List<String> plainRequests = Collections.synchronizedList(new ArrayList<String>());

    public ServerStandIn(File dataFile) throws Exception {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handle);
        http.start();
        front = new ServerSocket(HTTP_PORT, 50, loopback);
        Thread relay = new Thread(this::relay, "server-front");
        relay.setDaemon(true);
        relay.start();
        https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::handle);
        https.start();
    }

    /** Records one more drive, as a navi uploading it would (fields as in the data file). */
    public synchronized void addDrive(String json) {
        data.getAsJsonArray("drives").add(JsonParser.parseString(json));
    }

    public ServerStandIn() throws Exception {
        this(new File("stubs/server-data.json"));
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    @Override
    public void close() {
        try {
            front.close();
        } catch (IOException e) {
            // already closed
        }
        http.stop(0);
        https.stop(0);
    }

    /**
     * The proxy port: hands each connection on to the HTTP server, giving a request line such as
     * "GET http://host HTTP/1.1" (no path, as a proxied client sends for a bare host) its "/". A
     * "CONNECT host:port" (an https:// request) is answered and tunnelled to the HTTPS server.
     */
    private void relay() {
        while (!front.isClosed()) {
            try {
                final Socket client = front.accept();
                InputStream in = client.getInputStream();
                String[] parts = readLine(in).trim().split(" ");
                final Socket server;
                if (parts[0].equals("CONNECT")) {
                    while (!readLine(in).trim().isEmpty()) {
                        // the CONNECT's own headers
                    }
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    server = new Socket(InetAddress.getLoopbackAddress(), HTTPS_PORT);
                } else {
                    // Every other proxied request goes to the local HTTP server, whatever host its
                    // absolute URI names. A real proxy would forward it to that host. Only the
                    // request line is rewritten, and the rest of the connection is piped through
                    // as it is.
                    server = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort());
                    if (parts.length == 3 && parts[1].matches("https?://[^/]+")) parts[1] += "/";
                    server.getOutputStream().write((String.join(" ", parts) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                }
                OutputStream out = server.getOutputStream();
                pipe(in, out, client, server);
                pipe(server.getInputStream(), client.getOutputStream(), server, client);
            } catch (IOException e) {
                // the front is closing, or one client went away
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) line.append((char) c);
        return line.toString();
    }

    private static void pipe(final InputStream in, final OutputStream out, final Socket from, final Socket to) {
        Thread t = new Thread(() -> {
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            } catch (IOException e) {
                // one side closed
            } finally {
                try {
                    from.close();
                    to.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }, "server-pipe");
        t.setDaemon(true);
        t.start();
    }

    // ------------------------------------------------------------------ routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            URI target = uri.getHost() != null ? uri : URI.create("//" + hostHeader(ex));
            String host = target.getHost();
            int port = target.getPort();
            String path = uri.getPath();
            Map<String, String> q = query(uri.getRawQuery());
            requests.add(path);
            if ("POST".equals(ex.getRequestMethod())) {
                upload(ex);
            } else if (path.startsWith("/maps/search.json")) {
                reply(ex, 200, "text/javascript; charset=UTF-8", "search_callback(" + searchPlace(q) + ")");
            } else if (path.startsWith("/SafeCoin/Notice/")) {
                reply(ex, 200, "text/html; charset=UTF-8", string(data.getAsJsonObject("noticePages"), path, "<html></html>"));
            } else if (path.equals("/SafeCoin/Notice")) {
                JsonObject r = ok();
                r.add("data", data.getAsJsonArray("notices"));
                json(ex, r);
            } else if (port == 8081 || port == 14807 || "127.0.0.1".equals(host)) {
                if (!(ex instanceof HttpsExchange)) plainRequests.add(path);
                json(ex, api(path.substring(1), q));
            } else {
                // Any host not routed above gets a 200 page that holds only its host name. Every
                // site therefore looks reachable, and no real site content is ever fetched.
                reply(ex, 200, "text/html; charset=UTF-8", "<html><body>" + host + "</body></html>");
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e));
        }
    }

    private static String hostHeader(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h == null ? "" : h;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return q;
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static void json(HttpExchange ex, JsonObject o) throws IOException {
        reply(ex, 200, "application/json; charset=UTF-8", o.toString());
    }

    private static JsonObject ok() {
        return result(0);
    }

    private static JsonObject result(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("Result", code);
        return o;
    }

    private JsonObject api(String name, Map<String, String> q) throws ParseException {
        switch (name) {
            case "REQF101": return userKey(q.get("MAC"), q.get("EML"));
            case "REQF102": return screenIndex(q);
            case "REQF105": return withKey(q, mac -> { reservations.remove(q.get("KEY")); return ok(); });
            case "REQF106": return withKey(q, mac -> dataArray(scheduled(q.get("KEY"))));
            case "REQF107": return withKey(q, mac -> {
                deletedRecent.computeIfAbsent(mac, k -> new LinkedHashSet<String>()).add(q.get("POI"));
                return ok();
            });
            case "REQB001": return withKey(q, this::driveLog);
            case "REQA001": return naviInfo(q.get("RSSID"));
            case "REQA003": return dataArray(recent(q.get("TID")));
            case "REQA005": return withDevice(q.get("TID"), this::summary);
            case "REQA006": return withDevice(q.get("TID"), this::lastDrive);
            case "REQA081":
            case "REQA082":
            case "REQA083": return statistics(name, q);
            case "REQA091": return ranking(q, false);
            case "REQA092": return ranking(q, true);
            case "REQA093": return withDevice(q.get("TID"), this::parking);
            case "REQA094": return dataArray(obd(q.get("TID")));
            case "REQA095": return macInfo(q.get("TID"));
            case "REQ0013": return bootImage(q.get("TID"), q.get("BSSID"));
            default: return result(404);
        }
    }

    private interface MacReply {
        JsonObject apply(String mac) throws ParseException;
    }

    /** Runs the reply for the MAC whose key this is, or Result 401 for a key this server never issued. */
    private JsonObject withKey(Map<String, String> q, MacReply r) throws ParseException {
        String mac = keys.get(q.get("KEY"));
        return mac == null ? result(401) : r.apply(mac);
    }

    private JsonObject withDevice(String mac, MacReply r) throws ParseException {
        return device("mac", mac) == null ? result(404) : r.apply(mac);
    }

    private static JsonObject dataArray(JsonArray a) {
        JsonObject o = ok();
        o.add("data", a);
        return o;
    }

    // ------------------------------------------------------------------ data

    private JsonObject device(String field, String value) {
        for (JsonElement e : data.getAsJsonArray("devices")) {
            JsonObject d = e.getAsJsonObject();
            if (d.get(field).getAsString().equalsIgnoreCase(String.valueOf(value))) return d;
        }
        return null;
    }

    /** The drives of this MAC, oldest first. */
    private List<JsonObject> drives(String mac) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : data.getAsJsonArray("drives")) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("mac").getAsString().equalsIgnoreCase(String.valueOf(mac))) out.add(d);
        }
        out.sort(Comparator.comparing(d -> d.get("start").getAsString()));
        return out;
    }

    private static double km(JsonObject d) {
        return d.get("highwayKm").getAsDouble() + d.get("localKm").getAsDouble();
    }

    private static int minutes(JsonObject d) {
        return d.get("highwayMin").getAsInt() + d.get("localMin").getAsInt();
    }

    private static int events(JsonObject d) {
        return d.get("quickInc").getAsInt() + d.get("quickDec").getAsInt() + d.get("overSpeed").getAsInt();
    }

    /** Coins of a drive: one per whole km, less five per risky event. */
    private static long coins(JsonObject d) {
        return Math.max(0, Math.round(Math.floor(km(d))) - 5L * events(d));
    }

    private long coins(String mac) {
        long sum = 0;
        for (JsonObject d : drives(mac)) sum += coins(d);
        return sum;
    }

    private static Date start(JsonObject d) throws ParseException {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).parse(d.get("start").getAsString());
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.KOREA).format(date);
    }

    private static Date end(JsonObject d) throws ParseException {
        return new Date(start(d).getTime() + minutes(d) * 60000L);
    }

    private static String string(JsonObject o, String field, String fallback) {
        return o != null && o.has(field) ? o.get(field).getAsString() : fallback;
    }

    // ------------------------------------------------------------------ replies

    private JsonObject userKey(String mac, String email) {
        if (device("mac", mac) == null || email == null || !email.contains("@")) return result(404);
        String key = String.format("%08X", (mac.toUpperCase(Locale.ROOT) + "|" + email.toLowerCase(Locale.ROOT)).hashCode());
        keys.put(key, mac);
        JsonObject r = ok();
        r.addProperty("SmartFineFUCKey", key);
        return r;
    }

    private JsonObject screenIndex(Map<String, String> q) {
        String key = q.get("KEY");
        if (!keys.containsKey(key)) return result(401);
        String val = q.get("VAL");
        screenIndexes.add(key + " " + q.get("IDX") + (val == null ? "" : " " + val));
        if ("00010809".equals(q.get("IDX")) && val != null) {
            reservations.computeIfAbsent(key, k -> new ArrayList<String[]>()).add(val.split(","));
        }
        return ok();
    }

    private JsonArray scheduled(String key) {
        JsonArray a = new JsonArray();
        List<String[]> list = reservations.getOrDefault(key, Collections.<String[]>emptyList());
        for (int i = 0; i < list.size(); i++) {
            String[] v = list.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("RKEY", key + "-" + (i + 1));
            o.addProperty("POI_NAME", v[0]);
            o.addProperty("LAT", v.length > 1 ? v[1] : "");
            o.addProperty("LON", v.length > 2 ? v[2] : "");
            o.addProperty("BEGIN_DATETIME", v.length > 3 ? v[3] : "");
            o.addProperty("END_DATETIME", "");
            a.add(o);
        }
        return a;
    }

    private JsonObject driveLog(String mac) throws ParseException {
        List<JsonObject> drives = drives(mac);
        if (drives.isEmpty()) return result(304);
        JsonArray a = new JsonArray();
        for (JsonObject d : drives) {
            JsonObject o = new JsonObject();
            o.addProperty("date", format("yyyy.MM.dd", start(d)));
            o.addProperty("time", format("HH:mm", start(d)));
            o.addProperty("dest", d.get("dest").getAsString());
            o.addProperty("distance", String.format(Locale.ROOT, "%.1fkm", km(d)));
            o.addProperty("drivtime", String.format(Locale.ROOT, "%02d:%02d", minutes(d) / 60, minutes(d) % 60));
            a.add(o);
        }
        return dataArray(a);
    }

    private JsonObject naviInfo(String mac) {
        JsonArray a = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("devices")) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("mac").getAsString().equalsIgnoreCase(String.valueOf(mac))) {
                JsonObject o = new JsonObject();
                o.addProperty("tid", d.get("tid").getAsString());
                o.addProperty("modelname", d.get("model").getAsString());
                o.addProperty("sockver", d.get("sockver").getAsString());
                a.add(o);
            }
        }
        JsonObject r = ok();
        r.add("tidinfo", a);
        return r;
    }

    private JsonArray recent(String mac) throws ParseException {
        List<JsonObject> drives = drives(mac);
        Collections.reverse(drives);
        Set<String> seen = new LinkedHashSet<String>(deletedRecent.getOrDefault(mac, Collections.<String>emptySet()));
        JsonArray a = new JsonArray();
        for (JsonObject d : drives) {
            String dest = d.has("dest") ? d.get("dest").getAsString() : null;
            if (!seen.add(dest)) continue;
            JsonObject o = new JsonObject();
            if (dest != null) o.addProperty("poi_name", dest);
            o.addProperty("address", d.get("address").getAsString());
            o.addProperty("latitude", d.get("lat").getAsString());
            o.addProperty("longitude", d.get("lon").getAsString());
            o.addProperty("yearmonthday", format("yyyyMMdd", start(d)));
            a.add(o);
        }
        return a;
    }

    private JsonObject summary(String mac) throws ParseException {
        JsonObject device = device("mac", mac);
        String carType = device.get("carType").getAsString();
        long mine = coins(mac);
        int rank = 1;
        for (JsonElement e : data.getAsJsonArray("devices")) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("carType").getAsString().equals(carType) && coins(d.get("mac").getAsString()) > mine) rank++;
        }
        List<JsonObject> drives = drives(mac);
        JsonObject r = ok();
        r.addProperty("SafeCoin2Score", mine);
        r.addProperty("LastUpdateDate", drives.isEmpty() ? "" : format("yyyy.MM.dd", start(drives.get(drives.size() - 1))));
        r.addProperty("RankOfCarType", rank);
        r.addProperty("NameOfCarType", carType);
        r.addProperty("CampaignMessage", data.get("campaign").getAsString());
        return r;
    }

    private JsonObject lastDrive(String mac) throws ParseException {
        List<JsonObject> drives = drives(mac);
        if (drives.isEmpty()) return result(304);
        JsonObject d = drives.get(drives.size() - 1);
        double km = km(d);
        int min = minutes(d);
        double fuel = d.get("fuelL").getAsDouble();
        int score = Math.max(0, 100 - 5 * events(d));
        JsonObject r = ok();
        r.addProperty("StDrive", format("yyyyMMddHHmmss", start(d)));
        r.addProperty("EdDrive", format("yyyyMMddHHmmss", end(d)));
        r.addProperty("Distance", Math.round(km * 1000));
        r.addProperty("DriveMin", min);
        r.addProperty("AvgSpeed", (int) Math.round(km / (min / 60.0)));
        r.addProperty("HighwayRate", (int) Math.round(d.get("highwayKm").getAsDouble() * 100 / km));
        r.addProperty("QuickInc", d.get("quickInc").getAsLong());
        r.addProperty("QuickDec", d.get("quickDec").getAsLong());
        r.addProperty("OverSpeed", d.get("overSpeed").getAsInt());
        r.addProperty("DangerScore", events(d));
        r.addProperty("SafeScore", score);
        r.addProperty("DriveScore", score);
        r.addProperty("ComplianceRate", d.get("overSpeed").getAsInt() == 0 ? 100 : score);
        r.addProperty("Mission", coins(d) > 0 ? 1 : 0);
        r.addProperty("AvgFuel", (int) Math.round(km * 10 / fuel));
        r.addProperty("FuelCost", (int) Math.round(fuel * data.get("fuelPricePerL").getAsDouble()));
        r.addProperty("Diagnostics", obd(mac).size() + "");
        return r;
    }

    /** Distance (081), minutes (082) or average speed (083) per day of a week or month, or per month of a year. */
    private JsonObject statistics(String name, Map<String, String> q) throws ParseException {
        String mac = q.get("TID");
        if (device("mac", mac) == null) return result(404);
        Calendar from = Calendar.getInstance(Locale.KOREA);
        int buckets;
        int field;
        String pattern;
        if (q.get("WEEK") != null) {
            from.setTime(new SimpleDateFormat("yyyyMMdd", Locale.KOREA).parse(q.get("WEEK")));
            buckets = 7;
            field = Calendar.DAY_OF_MONTH;
            pattern = "yyyyMMdd";
        } else if (q.get("MONTH") != null) {
            from.setTime(new SimpleDateFormat("yyyyMM", Locale.KOREA).parse(q.get("MONTH")));
            buckets = from.getActualMaximum(Calendar.DAY_OF_MONTH);
            field = Calendar.DAY_OF_MONTH;
            pattern = "yyyyMMdd";
        } else if (q.get("YEAR") != null) {
            from.setTime(new SimpleDateFormat("yyyy", Locale.KOREA).parse(q.get("YEAR")));
            buckets = 12;
            field = Calendar.MONTH;
            pattern = "yyyyMM";
        } else {
            return result(400);
        }
        Map<String, double[]> sums = new LinkedHashMap<String, double[]>();
        for (int i = 0; i < buckets; i++) {
            sums.put(format(pattern, from.getTime()), new double[4]);
            from.add(field, 1);
        }
        for (JsonObject d : drives(mac)) {
            double[] s = sums.get(format(pattern, start(d)));
            if (s == null) continue;
            s[0] += d.get("highwayKm").getAsDouble();
            s[1] += d.get("localKm").getAsDouble();
            s[2] += d.get("highwayMin").getAsInt();
            s[3] += d.get("localMin").getAsInt();
        }
        JsonArray a = new JsonArray();
        for (Map.Entry<String, double[]> e : sums.entrySet()) {
            double[] s = e.getValue();
            JsonObject o = new JsonObject();
            o.addProperty("drivedate", e.getKey());
            if (name.equals("REQA081")) {
                o.addProperty("highwaydistance", Math.round(s[0]));
                o.addProperty("locroaddistance", Math.round(s[1]));
            } else if (name.equals("REQA082")) {
                o.addProperty("highwayminute", Math.round(s[2]));
                o.addProperty("locroadminute", Math.round(s[3]));
            } else {
                o.addProperty("highwayavgspeed", s[2] == 0 ? 0 : Math.round(s[0] / (s[2] / 60)));
                o.addProperty("locroadavgspeed", s[3] == 0 ? 0 : Math.round(s[1] / (s[3] / 60)));
            }
            a.add(o);
        }
        return dataArray(a);
    }

    /** Devices by coins, best first: all of them (total) or those of the asker's car type, from position RANK on. */
    private JsonObject ranking(Map<String, String> q, boolean total) {
        JsonObject me = device("mac", q.get("TID"));
        if (me == null) return result(404);
        List<JsonObject> ranked = new ArrayList<JsonObject>();
        for (JsonElement e : data.getAsJsonArray("devices")) {
            JsonObject d = e.getAsJsonObject();
            if (total || d.get("carType").getAsString().equals(me.get("carType").getAsString())) ranked.add(d);
        }
        ranked.sort(Comparator.comparingLong((JsonObject d) -> coins(d.get("mac").getAsString())).reversed());
        int from = Math.max(1, Integer.parseInt(q.getOrDefault("RANK", "1")));
        JsonArray a = new JsonArray();
        for (int i = from - 1; i < ranked.size(); i++) {
            JsonObject d = ranked.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("Rank", i + 1);
            o.addProperty("RNum", a.size() + 1);
            o.addProperty("CTypeID", d.get("carType").getAsString());
            o.addProperty("Tid", d.get("tid").getAsString());
            o.addProperty("CarName", d.get("model").getAsString());
            o.addProperty("mCoin", coins(d.get("mac").getAsString()));
            a.add(o);
        }
        JsonObject r = dataArray(a);
        r.addProperty("Tid", me.get("tid").getAsString());
        r.addProperty("Month", format("yyyyMM", new Date()));
        r.addProperty("Rank", ranked.indexOf(me) + 1);
        r.addProperty("CarName", me.get("model").getAsString());
        r.addProperty("num", a.size());
        r.addProperty("Total", ranked.size());
        return r;
    }

    private JsonObject parking(String mac) throws ParseException {
        List<JsonObject> drives = drives(mac);
        if (drives.isEmpty()) return result(304);
        JsonObject d = drives.get(drives.size() - 1);
        JsonObject r = ok();
        r.addProperty("lat", d.get("lat").getAsString());
        r.addProperty("lon", d.get("lon").getAsString());
        r.addProperty("address", d.get("address").getAsString());
        r.addProperty("datetime", format("yyyyMMddHHmmss", end(d)));
        return r;
    }

    /** The navi's trouble codes, each split into its two-bit category and 14-bit value. */
    private JsonArray obd(String mac) {
        JsonArray a = new JsonArray();
        JsonObject all = data.getAsJsonObject("obd");
        if (mac == null || !all.has(mac.toUpperCase(Locale.ROOT))) return a;
        for (JsonElement e : all.getAsJsonArray(mac.toUpperCase(Locale.ROOT))) {
            int dtc = e.getAsInt() & 0xFFFF;
            JsonObject o = new JsonObject();
            o.addProperty("mErrValue", String.format("%04X", dtc & 0x3FFF));
            o.addProperty("mErrCode", (dtc & 0xC000) >> 14);
            a.add(o);
        }
        return a;
    }

    private JsonObject macInfo(String tid) {
        JsonObject d = device("tid", tid);
        if (d == null) return result(404);
        JsonObject r = ok();
        r.addProperty("bssid", d.get("mac").getAsString());
        r.addProperty("modelname", d.get("model").getAsString());
        r.addProperty("sockver", d.get("sockver").getAsString());
        r.addProperty("date", d.get("date").getAsString());
        return r;
    }

    private JsonObject bootImage(String tid, String bssid) {
        JsonObject d = device("tid", tid);
        JsonObject images = data.getAsJsonObject("bootImages");
        if (d == null || !d.get("mac").getAsString().equalsIgnoreCase(String.valueOf(bssid)) || !images.has(tid)) {
            return result(404);
        }
        JsonObject r = images.getAsJsonObject(tid).deepCopy();
        r.addProperty("Result", 0);
        return r;
    }

    /** Places whose name holds the keyword, nearest first when a position is given, one page of them. */
    private String searchPlace(Map<String, String> q) {
        String keyword = q.getOrDefault("keyword", "");
        final boolean byDistance = q.containsKey("curPosX") && q.containsKey("curPosY");
        final double x = byDistance ? Double.parseDouble(q.get("curPosX")) : 0;
        final double y = byDistance ? Double.parseDouble(q.get("curPosY")) : 0;
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement e : data.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            if (!p.get("PoiStr").getAsString().contains(keyword)) continue;
            if (byDistance) {
                double dx = (p.get("PoiX").getAsDouble() - x) * 88000;
                double dy = (p.get("PoiY").getAsDouble() - y) * 111000;
                p.addProperty("Distance", (int) Math.round(Math.sqrt(dx * dx + dy * dy)));
            }
            found.add(p);
        }
        if (byDistance) found.sort(Comparator.comparingInt(p -> p.get("Distance").getAsInt()));
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        int rows = Integer.parseInt(q.getOrDefault("rows", "20"));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * rows; i < Math.min(found.size(), page * rows); i++) {
            JsonObject p = found.get(i);
            p.addProperty("EndFlag", i == found.size() - 1 ? 1 : 0);
            items.add(p);
        }
        JsonObject r = new JsonObject();
        r.addProperty("TotCnt", found.size());
        r.addProperty("ItemCnt", items.size());
        r.addProperty("SchType", Integer.parseInt(q.getOrDefault("SchType", "0")));
        r.addProperty("CurPgNo", page);
        r.add("Item", items);
        return new Gson().toJson(r);
    }

    /** Keeps the parts of a multipart POST and confirms the upload. */
    private void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        }
        String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
        uploadedParts.clear();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int name = part.indexOf("name=\"");
            int headEnd = part.indexOf("\r\n\r\n");
            if (name < 0 || headEnd < 0) continue;
            String partName = part.substring(name + 6, part.indexOf('"', name + 6));
            uploadedParts.put(partName, part.substring(headEnd + 4, part.length() - 2));
        }
        reply(ex, 200, "text/plain; charset=UTF-8", uploadedParts.isEmpty() ? "No parts." : "Upload complete.");
    }

    public static void main(String[] args) throws Exception {
        ServerStandIn server = new ServerStandIn(new File(args.length > 0 ? args[0] : "stubs/server-data.json"));
        System.out.println("server stand-in: http 127.0.0.1:" + HTTP_PORT + ", https 127.0.0.1:" + HTTPS_PORT);
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        Thread.currentThread().join();
    }
}
