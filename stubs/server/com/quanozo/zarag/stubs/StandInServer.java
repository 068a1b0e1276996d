// Stand-in for the app's shop, warehouse, stats and update servers, on the JDK's
// com.sun.net.httpserver. Used by the tests and by the start (RunApp): the JVM proxy
// properties send the app's plain-HTTP requests here; answers are computed from
// stubs/server/data.json and from what was sent. Sales, inventory counts, barcode
// pairs and posted stats are kept in memory.
package com.quanozo.zarag.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    public final JSONObject data;
    /** Each kept vinzare form, field name -> value, as sent. */
    public final List<Map<String, String>> sales = Collections.synchronizedList(new ArrayList<>());
    /** INV_NR -> (barcode -> summed CANT). */
    public final Map<String, Map<String, Double>> inventoryCounts = new ConcurrentHashMap<>();
    /** Manufacturer barcode -> product id, from add-manufacturer-barcode. */
    public final Map<String, String> barcodePairs = new ConcurrentHashMap<>();
    /** Each form posted to the stats server's api/info. */
    public final List<Map<String, String>> stats = Collections.synchronizedList(new ArrayList<>());

    private final Path base;
    private final HttpServer http;
    private final AtomicInteger receipt;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private record Reply(int status, String type, byte[] body) {}

    private StandInServer(Path base) throws IOException {
        this.base = base;
        try {
            this.data = new JSONObject(Files.readString(base.resolve("data.json"), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("Bad data.json", e);
        }
        this.receipt = new AtomicInteger(data.optInt("receiptSeed", 0));
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /** Starts on a free port with the data of stubs/server (relative to the working directory). */
    public static StandInServer start() throws IOException {
        return start(Path.of("stubs", "server"));
    }

    public static StandInServer start(Path baseDir) throws IOException {
        StandInServer s = new StandInServer(baseDir);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Points the JVM's plain-HTTP proxy properties at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start();
        System.out.println("StandInServer on 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            }
            Map<String, String> f = new LinkedHashMap<>();
            parseUrlencoded(uri.getRawQuery(), f);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (ct.startsWith("multipart/form-data")) {
                parseMultipart(body, ct, f);
            } else {
                parseUrlencoded(new String(body, StandardCharsets.UTF_8), f);
            }
            r = route(host + uri.getPath(), f);
        } catch (Exception e) {
            r = text(500, "Eroare: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) {
            ex.getResponseBody().write(r.body);
        }
        ex.close();
    }

    private static void parseUrlencoded(String s, Map<String, String> f) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            f.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    private static void parseMultipart(byte[] body, String contentType, Map<String, String> f) {
        Matcher m = BOUNDARY.matcher(contentType);
        if (!m.find()) {
            return;
        }
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + m.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            Matcher n = NAME.matcher(part.substring(0, split));
            if (!n.find()) {
                continue;
            }
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            String name = new String(n.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            f.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    private static Reply text(int status, String s) {
        return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(Object o) {
        return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String s) {
        return new Reply(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    // ---- routes ----

    private Reply route(String hostPath, Map<String, String> f) throws Exception {
        switch (hostPath) {
            case "api.shop.example/pocket/login": {
                JSONArray a = new JSONArray();
                JSONObject s = find("sellers", "id", f.get("contact_id"));
                if (s != null) {
                    a.put(new JSONObject().put("NUME_VINZATOR", s.getString("name")));
                }
                return json(a);
            }
            case "api.shop.example/pocket/companie": {
                JSONArray a = new JSONArray();
                for (JSONObject c : list(data, "companies")) {
                    a.put(new JSONObject().put("COMP_ID", c.getString("id")).put("COMP_DEN", c.getString("name")));
                }
                return json(a);
            }
            case "api.shop.example/pocket/sedii": {
                JSONArray a = new JSONArray();
                for (JSONObject s : sites(f.get("COMP"))) {
                    a.put(new JSONObject().put("ID", s.getString("id")).put("SALES_TERRYTORY_NAME", s.getString("name")));
                }
                return json(a);
            }
            case "api.shop.example/pocket/numarinv": {
                JSONArray a = new JSONArray();
                for (JSONObject i : list(data, "inventories")) {
                    if (i.getString("comp").equals(f.get("COMP")) && i.getString("site").equals(f.get("SEDIU"))
                            && i.getString("type").equals(f.get("TI")) && i.getString("subdivision").equals(f.get("SDZ"))) {
                        a.put(new JSONObject().put("INV_NR", i.getString("number")));
                    }
                }
                return json(a);
            }
            case "api.shop.example/pocket/get-barcode-info":
                return json(barcodeInfo(f.get("COMP"), f.get("SEDIU"), f.get("barcode")));
            case "api.shop.example/pocket/get-marfa-conexa": {
                JSONArray a = new JSONArray();
                JSONObject p = find("products", "id", f.get("productid"));
                if (p != null) {
                    JSONArray rel = p.optJSONArray("related");
                    for (int i = 0; rel != null && i < rel.length(); i++) {
                        JSONObject r = find("products", "id", rel.getString(i));
                        if (r != null) {
                            a.put(new JSONObject().put("DEN_MARFA", r.getString("name")).put("barcode", r.getString("shopBarcode")));
                        }
                    }
                }
                return json(a);
            }
            case "api.shop.example/pocket/get-barcode":
                return text(200, String.format(Locale.ROOT, "22%07d", receipt.incrementAndGet() % 10_000_000));
            case "api.shop.example/pocket/vinzare":
                return sale(f);
            case "api.shop.example/pocket/fisa":
                return text(200, sheet(f.get("COMP"), f.get("SEDIU"), f.get("barcode")));
            case "api.shop.example/pocket/get-week-stats-html":
                return html(weekStats(f.get("contact_id")));
            case "api.shop.example/pocket/inventariere":
                return count(f);
            case "api.warehouse.example/barcode/get-manufacturer-barcode": {
                String code = f.getOrDefault("barcode", "");
                JSONObject p = code.isEmpty() ? null : find("products", "manufacturerBarcode", code);
                if (p == null && barcodePairs.containsKey(code)) {
                    p = find("products", "id", barcodePairs.get(code));
                }
                if (p == null) {
                    return text(404, "Not found");
                }
                return json(new JSONObject().put("product",
                        new JSONObject().put("TOV_COD", p.getString("code")).put("TOV_DEN", p.getString("name"))));
            }
            case "api.warehouse.example/barcode/get-local-barcode": {
                JSONObject p = find("products", "shopBarcode", f.get("barcode"));
                if (p == null) {
                    return text(404, "Not found");
                }
                return json(new JSONObject().put("product", new JSONObject().put("TOV_COD", p.getString("code"))
                        .put("TOV_DEN", p.getString("name")).put("TOV_ID", p.getString("id"))));
            }
            case "api.warehouse.example/barcode/add-manufacturer-barcode": {
                String code = f.getOrDefault("barcode", "");
                if (find("products", "id", f.get("product_id")) == null || code.isEmpty()) {
                    return text(400, "Produs sau barcod gresit");
                }
                barcodePairs.put(code, f.get("product_id"));
                return json(new JSONObject().put("status", "ok"));
            }
            case "api.stats.example/api/info":
                stats.add(f);
                return json(new JSONObject().put("status", "ok"));
            case "api.example/pocket/apk.version.code":
                return text(200, String.valueOf(data.opt("apkVersionCode")));
            case "api.example/pocket/quanozo.apk":
                return new Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(base.resolve("quanozo.apk")));
            default:
                return text(404, "Not found: " + hostPath);
        }
    }

    private JSONArray barcodeInfo(String comp, String siteId, String barcode) throws Exception {
        JSONArray a = new JSONArray();
        JSONObject p = find("products", "shopBarcode", barcode);
        if (p == null) {
            return a;
        }
        List<JSONObject> sites = sites(comp);
        for (JSONObject s : sites) {
            if (s.getString("id").equals(siteId)) {
                a.put(productAt(p, siteId));
                return a;
            }
        }
        // Not a site of the company (the app sends "12"): every site holding the product.
        JSONObject stocks = p.optJSONObject("stocks");
        for (JSONObject s : sites) {
            if (stocks != null && stocks.has(s.getString("id"))) {
                a.put(productAt(p, s.getString("id")).put("SEDIU", s.getString("name")));
            }
        }
        return a;
    }

    private JSONObject productAt(JSONObject p, String siteId) throws Exception {
        JSONObject st = p.optJSONObject("stocks") == null ? null : p.getJSONObject("stocks").optJSONObject(siteId);
        return new JSONObject()
                .put("DEN_MARFA", p.getString("name"))
                .put("PRET_CURENT", money(p.getDouble("price")))
                .put("STOCMAG", st == null ? "0" : number(st.optDouble("mag", 0)))
                .put("STOCSCL", st == null ? "0" : number(st.optDouble("dep", 0)))
                .put("COD_MARFA", p.getString("code"))
                .put("PRICE_ID", p.getString("id"));
    }

    private Reply sale(Map<String, String> f) throws Exception {
        if (!f.getOrDefault("BARCODE", "").matches("22\\d{7}")) {
            return text(400, "Barcod gresit");
        }
        int rows = 0;
        for (; f.containsKey("marfa[" + rows + "][tov_id]"); rows++) {
            if (find("products", "id", f.get("marfa[" + rows + "][tov_id]")) == null) {
                return text(400, "Marfa necunoscuta");
            }
        }
        if (rows == 0) {
            return text(400, "Nu este marfa");
        }
        sales.add(f);
        return json(new JSONObject().put("status", "ok").put("BARCODE", f.get("BARCODE")).put("rows", rows));
    }

    private String sheet(String comp, String siteId, String barcode) throws Exception {
        JSONObject p = find("products", "shopBarcode", barcode);
        if (p == null) {
            return "Barcod necunoscut";
        }
        JSONObject info = productAt(p, siteId);
        return "Cod: " + info.getString("COD_MARFA") + "\nDenumire: " + info.getString("DEN_MARFA")
                + "\nPret: " + info.getString("PRET_CURENT") + "\nStoc magazin: " + info.getString("STOCMAG")
                + "\nStoc depozit: " + info.getString("STOCSCL");
    }

    private String weekStats(String contactId) throws Exception {
        StringBuilder rows = new StringBuilder();
        int n = 0;
        synchronized (sales) {
            for (Map<String, String> s : sales) {
                if (!String.valueOf(s.get("CONTACTID")).equals(contactId)) {
                    continue;
                }
                n++;
                double total = 0;
                int i = 0;
                for (; s.containsKey("marfa[" + i + "][tov_id]"); i++) {
                    JSONObject p = find("products", "id", s.get("marfa[" + i + "][tov_id]"));
                    total += p.getDouble("price") * (num(s.get("marfa[" + i + "][mag]")) + num(s.get("marfa[" + i + "][dep]")));
                }
                rows.append("<tr><td>").append(s.get("BARCODE")).append("</td><td>").append(s.get("SEDIU"))
                        .append("</td><td>").append(i).append("</td><td>").append(money(total)).append("</td></tr>");
            }
        }
        if (n == 0) {
            return "<html><body><p>Nu sunt vinzari.</p></body></html>";
        }
        return "<html><body><p>Vinzari: " + n + "</p><table><tr><th>Barcod</th><th>Sediu</th><th>Articole</th><th>Suma</th></tr>"
                + rows + "</table></body></html>";
    }

    private Reply count(Map<String, String> f) throws Exception {
        String inv = f.getOrDefault("INV_NR", ""), barcode = f.get("barcode");
        double cant = num(f.get("CANT"));
        if (inv.isEmpty() || find("products", "shopBarcode", barcode) == null || !(cant > 0)) {
            return text(400, "Date gresite");
        }
        double total = inventoryCounts.computeIfAbsent(inv, k -> new ConcurrentHashMap<>()).merge(barcode, cant, Double::sum);
        return json(new JSONObject().put("INV_NR", inv).put("barcode", barcode).put("CANT", number(total)));
    }

    // ---- data helpers ----

    private static List<JSONObject> list(JSONObject o, String key) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            l.add(a.getJSONObject(i));
        }
        return l;
    }

    private JSONObject find(String listKey, String field, String value) throws Exception {
        for (JSONObject o : list(data, listKey)) {
            if (value != null && value.equals(o.optString(field))) {
                return o;
            }
        }
        return null;
    }

    private List<JSONObject> sites(String comp) throws Exception {
        JSONObject c = find("companies", "id", comp);
        return c == null ? new ArrayList<>() : list(c, "sites");
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static String money(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    private static String number(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }
}
