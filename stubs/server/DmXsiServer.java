/*
 * Stand-in for the device-management (DM) configuration server and the XSI server the app signs in
 * to. One JDK HttpServer on 127.0.0.1. Every request needs HTTP Basic credentials from users.txt
 * (the user name with or without its @domain).
 * GET / or any path ending in config.xml answers the user's config.xml, built from the config.xml
 * template. Under /xsi-actions/v2.0/user/<user>/ it serves the XSI resources the app calls: the
 * service documents (kept per user in memory, PUT merges, GET returns), Anywhere locations, call
 * logs from calllogs.txt (a PUT on CallLogs puts them back), the enterprise directory from
 * directory.txt, call-back (calls/new) and call-through (calls/imrn). Errors are XSI ErrorInfo documents.
 * Under /TurkcellSDKProxyServer/ it stands in for the operator SDK's proxy (no Basic auth): the
 * operator sign-in page (TurkcellID/login: mobile number and password of a user; it hands out a token
 * that the DM and XSI accept as "token id" for that mobile number), the package sales pages and the
 * in-app purchase calls over billing.txt. Billing refuses every buy as unpaid; only a test's own call
 * GET /test/billing?paid=true makes it take payments (paid=false ends that), and GET /test/captcha
 * gives the last security code issued, which a user reads off the captcha image.
 *
 * Start: java stubs/server/DmXsiServer.java [PORT (18080)] [DATA_DIR (stubs/server/data)]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class DmXsiServer {

    static final String NS = "http://schema.belrito.com/xsi";
    static final String DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    static final String XSI_PATH = "/xsi-actions/v2.0/user/";
    static final String[] KINDS = { "placed", "received", "missed" };
    static final String[] DIR_FIELDS = { "userId", "firstName", "lastName", "number", "extension", "mobile", "impId", "emailAddress" };
    static final int PAGE = 10;

    /**
     * These maps and lists hold all changes only in memory, so restarting the process brings back
     * the contents of the data files, unlike a real configuration server, which keeps what clients
     * change.
     */
    static Path data;
    static String base;
    static final Map<String, String[]> users = new LinkedHashMap<>();
    static final Map<String, Map<String, Element>> services = new HashMap<>();
    static final Map<String, List<Element>> locations = new HashMap<>();
    static final Map<String, Map<String, List<String[]>>> callLogs = new HashMap<>();
    static final List<String[]> directory = new ArrayList<>();
    static final AtomicInteger calls = new AtomicInteger();
    static final String SDK_PATH = "/TurkcellSDKProxyServer/";
    static final List<String[]> billing = new ArrayList<>();
    static final Map<String, String> tokens = new HashMap<>();
    static final Map<String, String> captchas = new HashMap<>();
    static final Set<String> bought = new HashSet<>();
    static String lastCaptcha = "";
    static boolean paid;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        data = Path.of(args.length > 1 ? args[1] : "stubs/server/data");
        base = "http://127.0.0.1:" + port;
        for (String[] u : lines("users.txt", " +")) {
            users.put(u[0], u);
        }
        directory.addAll(lines("directory.txt", "\\|"));
        billing.addAll(lines("billing.txt", "\\|"));
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", DmXsiServer::handle);
        server.start();
        System.out.println("DM/XSI stand-in on " + base + ", users " + users.keySet());
    }

    static List<String[]> lines(String file, String sep) throws Exception {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                result.add(line.trim().split(sep, -1));
            }
        }
        return result;
    }

    static synchronized void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String user = authorizedUser(ex);
            if (path.equals("/help") || path.startsWith("/help/")) {
                send(ex, 200, "text/html", "<html><body><h1>Help</h1><p>Help pages of the test server.</p></body></html>");
            } else if (path.startsWith(SDK_PATH) || path.startsWith("/test/")) {
                sdk(ex, path);
            } else if (user == null) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"DM and XSI stand-in\"");
                error(ex, 401, 4001, "Authentication failed");
            } else if (path.startsWith(XSI_PATH)) {
                xsi(ex, user, path.substring(XSI_PATH.length()));
            } else if (ex.getRequestMethod().equals("GET") && (path.equals("/") || path.endsWith("config.xml"))) {
                String[] u = users.get(user);
                send(ex, 200, "application/xml", Files.readString(data.resolve("config.xml"))
                        .replace("${USER}", u[0]).replace("${PASSWORD}", u[1]).replace("${NUMBER}", u[2])
                        .replace("${CHAT_TYPE}", u[4]).replace("${XSI_ROOT}", base + XSI_PATH).replace("${BASE}", base));
            } else {
                error(ex, 404, 4004, "Not found: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                error(ex, 500, 5000, String.valueOf(e));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static String authorizedUser(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        String[] u = account(pair[0]);
        return u != null && pair.length == 2 && (u[1].equals(pair[1]) || u[0].equals(tokens.get(pair[1]))) ? u[0] : null;
    }

    /** A user by name (with or without @domain) or by mobile number. */
    static String[] account(String name) {
        String[] u = users.get(name.split("@")[0]);
        for (String[] v : users.values()) {
            if (u == null && v[3].equals(name)) {
                u = v;
            }
        }
        return u;
    }

    static void sdk(HttpExchange ex, String path) throws Exception {
        Map<String, String> q = query(ex);
        String page = path.substring(path.lastIndexOf('/') + 1);
        if (path.equals("/test/billing")) {
            paid = Boolean.parseBoolean(q.getOrDefault("paid", String.valueOf(paid)));
            send(ex, 200, "text/plain", String.valueOf(paid));
        } else if (path.equals("/test/captcha")) {
            send(ex, 200, "text/plain", lastCaptcha);
        } else if (path.equals(SDK_PATH + "TurkcellID/login")) {
            String msisdn = q.getOrDefault("msisdn", "");
            String[] u = account(msisdn);
            if (u != null && u[3].equals(msisdn) && u[1].equals(q.get("password"))) {
                String token = UUID.randomUUID().toString(), id = String.valueOf(tokens.size() + 1);
                tokens.put(token + " " + id, u[0]);
                redirect(ex, "success?data=" + enc("{\"msisdn\":" + json(msisdn) + ",\"token\":" + json(token) + ",\"id\":" + json(id)
                        + ",\"MsisdnVerified\":true}"));
            } else {
                html(ex, "Operator sign-in", (msisdn.isEmpty() ? "" : "<p>Wrong mobile number or password.</p>")
                        + "<form action=\"login\" method=\"get\">Mobile number <input name=\"msisdn\"/> Password <input type=\"password\""
                        + " name=\"password\"/> <input type=\"submit\" value=\"Sign in\"/></form><a href=\"turkcellsdk://cancel\">Cancel</a>");
            }
        } else if (path.startsWith(SDK_PATH + "PackageSales/")) {
            packageSales(ex, page, q);
        } else if (path.startsWith(SDK_PATH + "InAppPurchase/")) {
            purchase(ex, page, q);
        } else {
            error(ex, 404, 4004, "Not found: " + path);
        }
    }

    static void packageSales(HttpExchange ex, String page, Map<String, String> q) throws Exception {
        if (page.equals("buy")) {
            String[] p = item(q.getOrDefault("package", ""), true);
            if (p == null) {
                redirect(ex, "error?code=404&message=" + enc("Unknown package"));
            } else if (!paid) {
                redirect(ex, "error?code=402&message=" + enc("The payment was refused: " + p[1] + " was not bought"));
            } else {
                bought.add(p[0]);
                redirect(ex, "success?data=" + enc("{\"package\":" + json(p[0]) + ",\"name\":" + json(p[1]) + "}"));
            }
        } else if (page.equals("availablePackageList") || page.equals("activePackageList")) {
            boolean active = page.startsWith("active");
            StringBuilder sb = new StringBuilder("<ul>");
            for (String[] p : billing) {
                if (p[2].equals("package") && (!active || bought.contains(p[0]))) {
                    sb.append("<li>").append(esc(p[1])).append(", ").append(esc(p[3]));
                    if (!active) {
                        sb.append(" <a href=\"buy?package=").append(p[0]).append("\">Buy</a>");
                    }
                    sb.append("</li>");
                }
            }
            html(ex, active ? "Your packages" : "Packages", sb + "</ul><a href=\"turkcellsdk://close\">Close</a>");
        } else {
            error(ex, 404, 4004, "Not found: " + page);
        }
    }

    /** Answers {"errorCode":0,"errorMsg":"","remoteData":{"e":code,"r":reason,...}}; e "0" is success. */
    static void purchase(HttpExchange ex, String page, Map<String, String> q) throws Exception {
        String session = ex.getRequestHeaders().getFirst("Cookie");
        if (session == null) {
            session = "SDKSESSION=" + UUID.randomUUID();
            ex.getResponseHeaders().set("Set-Cookie", session + "; Path=/");
        }
        String[] a = item(q.getOrDefault("assetGuid", q.getOrDefault("g", "")), false);
        if (page.equals("GetCaptcha")) {
            lastCaptcha = String.format("%05d", new Random().nextInt(100000));
            captchas.put(session, lastCaptcha);
            png(ex, lastCaptcha);
        } else if (page.equals("AssetImage") && a != null) {
            png(ex, "");
        } else if (page.equals("GetAssetsList")) {
            StringBuilder sb = new StringBuilder();
            for (String[] b : billing) {
                if (!b[2].equals("package")) {
                    sb.append(sb.length() == 0 ? "{" : ",{").append(asset(b)).append("}");
                }
            }
            result(ex, "0", "", ",\"A\":[" + sb + "]");
        } else if (!page.equals("GetAssetInfo") && !page.equals("BuyAsset") && !page.equals("LogAssetActivation")) {
            error(ex, 404, 4004, "Not found: " + page);
        } else if (a == null) {
            result(ex, "5", "Unknown asset", "");
        } else if (page.equals("GetAssetInfo")) {
            result(ex, "0", "", "," + asset(a));
        } else if (page.equals("LogAssetActivation")) {
            result(ex, bought.contains(a[0]) ? "0" : "4", bought.contains(a[0]) ? "" : a[1] + " was not bought", "");
        } else if (!q.getOrDefault("captcha", "").equals(captchas.remove(session))) {
            result(ex, "2", "Wrong security code", "");
        } else if (!paid) {
            result(ex, "3", "The payment was refused: " + a[1] + " was not bought", "");
        } else {
            bought.add(a[0]);
            result(ex, "0", "", "");
        }
    }

    static String[] item(String guid, boolean pkg) {
        for (String[] b : billing) {
            if (b[0].equals(guid) && b[2].equals("package") == pkg) {
                return b;
            }
        }
        return null;
    }

    static String asset(String[] b) {
        return "\"iL\":" + json(base + SDK_PATH + "InAppPurchase/AssetImage?g=" + b[0]) + ",\"n\":" + json(b[1]) + ",\"t\":" + json(b[2])
                + ",\"p\":" + json(b[3]) + ",\"g\":" + json(b[0]);
    }

    static void result(HttpExchange ex, String e, String r, String more) throws Exception {
        send(ex, 200, "application/json", "{\"errorCode\":0,\"errorMsg\":\"\",\"remoteData\":{\"e\":" + json(e) + ",\"r\":" + json(r) + more + "}}");
    }

    /** A PNG of the digits as seven-segment figures (no fonts needed), or of a plain square. */
    static void png(HttpExchange ex, String digits) throws Exception {
        int[][] seg = { { 2, 0, 12, 3 }, { 13, 2, 3, 14 }, { 13, 18, 3, 14 }, { 2, 31, 12, 3 }, { 0, 18, 3, 14 }, { 0, 2, 3, 14 }, { 2, 15, 12, 3 } };
        int[] mask = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };
        BufferedImage img = new BufferedImage(Math.max(40, digits.length() * 24 + 8), 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), 40);
        g.setColor(digits.isEmpty() ? new Color(0x1565C0) : Color.BLACK);
        if (digits.isEmpty()) {
            g.fillRect(6, 6, 28, 28);
        }
        for (int i = 0; i < digits.length(); i++) {
            for (int s = 0; s < 7; s++) {
                if ((mask[digits.charAt(i) - '0'] >> s & 1) != 0) {
                    g.fillRect(8 + i * 24 + seg[s][0], 3 + seg[s][1], seg[s][2], seg[s][3]);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        send(ex, 200, out.toByteArray());
    }

    /** Ends a page's flow the way the SDK's dialogs expect: a redirect to turkcellsdk://<event>. */
    static void redirect(HttpExchange ex, String event) throws Exception {
        ex.getResponseHeaders().set("Location", "turkcellsdk://" + event);
        send(ex, 302, null, "");
    }

    static void html(HttpExchange ex, String title, String body) throws Exception {
        send(ex, 200, "text/html", "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void xsi(HttpExchange ex, String user, String rest) throws Exception {
        String method = ex.getRequestMethod();
        String[] p = rest.split("/");
        String[] owner = account(p[0]);
        if (owner == null || !owner[0].equals(user)) {
            error(ex, 403, 4003, "Access to " + p[0] + " is not allowed for " + user);
            return;
        }
        Map<String, String> q = query(ex);
        String res = p.length > 1 ? p[1] : "";
        String name = p.length > 2 ? p[2] : "";
        Map<String, Element> docs = services(user);
        if (res.equals("services") && p.length == 2 && method.equals("GET")) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Element> e : docs.entrySet()) {
                sb.append("<service><name>").append(esc(e.getValue().getAttribute("name"))).append("</name><uri>")
                        .append(XSI_PATH).append(user).append("/services/").append(e.getKey()).append("</uri></service>");
            }
            ok(ex, "Services", sb.toString());
        } else if (res.equals("services") && name.equals("BroadWorksAnywhere") && p.length > 3) {
            location(ex, user, method, p.length > 4 ? p[4] : "");
        } else if (res.equals("services") && name.equals("BroadWorksAnywhere") && method.equals("GET")) {
            StringBuilder sb = new StringBuilder(inner(docs.get(name)) + "<locations>");
            for (Element loc : locations(user)) {
                String tn = text(loc, "phoneNumber");
                sb.append("<location><active>").append(text(loc, "active")).append("</active><description>")
                        .append(esc(text(loc, "description"))).append("</description><locationUri>").append(XSI_PATH)
                        .append(user).append("/services/BroadWorksAnywhere/Location/").append(esc(tn))
                        .append("</locationUri><phoneNumber>").append(esc(tn)).append("</phoneNumber></location>");
            }
            ok(ex, name, sb + "</locations>");
        } else if (res.equals("services") && docs.containsKey(name) && method.equals("GET")) {
            send(ex, 200, "application/xml", DECL + xml(docs.get(name)));
        } else if (res.equals("services") && docs.containsKey(name) && method.equals("PUT")) {
            Element doc = (Element) docs.get(name).cloneNode(true);
            merge(doc, body(ex));
            if (text(doc, "active").equals("true") && (empty(doc, "forwardToPhoneNumber") || empty(doc, "remoteOfficeNumber"))) {
                error(ex, 400, 4410, "A phone number is required to activate " + doc.getAttribute("name"));
                return;
            }
            docs.put(name, doc);
            send(ex, 200, null, "");
        } else if (res.equals("directories") && name.equals("CallLogs")) {
            callLogs(ex, user, method, p);
        } else if (res.equals("directories") && name.equals("Enterprise") && method.equals("GET")) {
            enterprise(ex, q);
        } else if (res.equals("directories") && name.equals("ReportingServers") && method.equals("GET")) {
            ok(ex, "ReportingServers", "");
        } else if (res.equals("calls") && name.equals("new") && method.equals("POST")) {
            if (q.getOrDefault("address", "").isEmpty()) {
                error(ex, 400, 4400, "The address to call is missing");
                return;
            }
            // No call is set up here: the request is only printed and answered with a made-up call
            // id, whereas a real XSI call-back request starts a call to the user's phone.
            int id = calls.incrementAndGet();
            System.out.println("call-back for " + user + " to " + q.get("address") + " location " + q.getOrDefault("location", "-"));
            send(ex, 201, "application/xml", DECL + "<CallStartInfo xmlns=\"" + NS + "\"><callId>callhalf-" + id
                    + ":0</callId><externalTrackingId>" + id + ":1</externalTrackingId></CallStartInfo>");
        } else if (res.equals("calls") && name.equals("imrn") && method.equals("POST")) {
            String called = q.getOrDefault("calledPartyAddress", "").replaceAll("[^0-9]", "");
            if (q.getOrDefault("callingPartyAddress", "").isEmpty() || called.isEmpty()) {
                error(ex, 400, 4400, "The calling or the called number is missing");
                return;
            }
            // the routing number the phone dials: a fixed prefix and the last four digits of the called number
            String imrn = "+1555999" + String.format("%4s", called.substring(Math.max(0, called.length() - 4))).replace(' ', '0');
            ok(ex, "IMRN", "<imrn>" + imrn + "</imrn>");
        } else {
            error(ex, 404, 4004, "Unknown resource " + method + " " + rest);
        }
    }

    static void location(HttpExchange ex, String user, String method, String tn) throws Exception {
        List<Element> locs = locations(user);
        Element old = null;
        for (Element loc : locs) {
            if (text(loc, "phoneNumber").equals(tn)) {
                old = loc;
            }
        }
        if (method.equals("POST") && tn.isEmpty()) {
            Element loc = parse("<BroadWorksAnywhereLocation><phoneNumber/><description/><active>false</active>"
                    + "<broadworksCallControl>false</broadworksCallControl><useDiversionInhibitor>false</useDiversionInhibitor>"
                    + "<answerConfirmationRequired>false</answerConfirmationRequired></BroadWorksAnywhereLocation>");
            merge(loc, body(ex));
            String number = text(loc, "phoneNumber");
            if (number.isEmpty()) {
                error(ex, 400, 4410, "The location needs a phone number");
            } else if (find(locs, number) != null) {
                error(ex, 409, 4409, "Location " + number + " already exists");
            } else {
                locs.add(loc);
                send(ex, 201, null, "");
            }
        } else if (old == null) {
            error(ex, 404, 4404, "Location " + tn + " not found");
        } else if (method.equals("GET")) {
            send(ex, 200, "application/xml", DECL + xml(old));
        } else if (method.equals("PUT")) {
            Element loc = (Element) old.cloneNode(true);
            merge(loc, body(ex));
            String number = text(loc, "phoneNumber");
            if (!number.equals(tn) && find(locs, number) != null) {
                error(ex, 409, 4409, "Location " + number + " already exists");
            } else {
                locs.set(locs.indexOf(old), loc);
                send(ex, 200, null, "");
            }
        } else if (method.equals("DELETE")) {
            locs.remove(old);
            send(ex, 200, null, "");
        } else {
            error(ex, 405, 4405, method + " is not allowed here");
        }
    }

    static Element find(List<Element> locs, String number) {
        for (Element loc : locs) {
            if (text(loc, "phoneNumber").equals(number)) {
                return loc;
            }
        }
        return null;
    }

    static void callLogs(HttpExchange ex, String user, String method, String[] p) throws Exception {
        Map<String, List<String[]>> logs = callLogs.get(user);
        if (logs == null) {
            logs = new LinkedHashMap<>();
            for (String kind : KINDS) {
                logs.put(kind, new ArrayList<>());
            }
            for (String[] l : lines("calllogs.txt", "\\|")) {
                if (l[0].equals(user)) {
                    logs.get(l[1]).add(l);
                }
            }
            callLogs.put(user, logs);
        }
        if (method.equals("GET") && p.length == 3) {
            StringBuilder sb = new StringBuilder();
            for (String kind : KINDS) {
                sb.append('<').append(kind).append('>');
                for (String[] l : logs.get(kind)) {
                    sb.append("<callLogsEntry><countryCode>1</countryCode><phoneNumber>").append(esc(l[4])).append("</phoneNumber>")
                            .append(l[3].isEmpty() ? "" : "<name>" + esc(l[3]) + "</name>").append("<time>").append(l[5])
                            .append("</time><callLogId>").append(esc(l[2])).append("</callLogId></callLogsEntry>");
                }
                sb.append("</").append(kind).append('>');
            }
            ok(ex, "CallLogs", sb.toString());
        } else if (method.equals("PUT") && p.length == 3) {
            // not an XSI request: puts back the user's call logs from calllogs.txt (tests restore what they deleted)
            callLogs.remove(user);
            send(ex, 200, null, "");
        } else if (method.equals("DELETE") && p.length == 3) {
            logs.values().forEach(List::clear);
            send(ex, 200, null, "");
        } else if (method.equals("DELETE") && p.length == 5 && logs.containsKey(p[3])
                && logs.get(p[3]).removeIf(l -> l[2].equals(p[4]))) {
            send(ex, 200, null, "");
        } else {
            error(ex, 404, 4404, "No call log " + String.join("/", p));
        }
    }

    static void enterprise(HttpExchange ex, Map<String, String> q) throws Exception {
        List<String[]> found = new ArrayList<>();
        for (String[] d : directory) {
            boolean match = true;
            for (int i = 1; i < DIR_FIELDS.length; i++) {
                String want = q.get(DIR_FIELDS[i]);
                if (want != null) {
                    boolean ignoreCase = want.endsWith("/i");
                    String regex = String.join(".*", Arrays.stream((ignoreCase ? want.substring(0, want.length() - 2) : want)
                            .split("\\*", -1)).map(Pattern::quote).toArray(String[]::new));
                    match &= Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0).matcher(d[i]).matches();
                }
            }
            if (match) {
                found.add(d);
            }
        }
        int start = Math.max(1, Integer.parseInt(q.getOrDefault("start", "1")));
        List<String[]> page = found.subList(Math.min(start - 1, found.size()), Math.min(start - 1 + PAGE, found.size()));
        StringBuilder sb = new StringBuilder("<startIndex>" + start + "</startIndex><numberOfRecords>" + page.size()
                + "</numberOfRecords><totalAvailableRecords>" + found.size() + "</totalAvailableRecords><enterpriseDirectory>");
        for (String[] d : page) {
            sb.append("<directoryDetails>");
            for (int i = 0; i < DIR_FIELDS.length; i++) {
                if (!d[i].isEmpty()) {
                    sb.append('<').append(DIR_FIELDS[i]).append('>').append(esc(d[i])).append("</").append(DIR_FIELDS[i]).append('>');
                }
            }
            sb.append("</directoryDetails>");
        }
        ok(ex, "Enterprise", sb + "</enterpriseDirectory>");
    }

    /** Query values are URL-encoded: a literal '+' stands for a space. */
    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                String v = kv.length > 1 ? kv[1] : "";
                q.put(kv[0], URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static Map<String, Element> services(String user) throws Exception {
        Map<String, Element> docs = services.get(user);
        if (docs == null) {
            docs = new LinkedHashMap<>();
            String[] u = users.get(user);
            Element all = read(Files.readString(data.resolve("services.xml")).replace("${NUMBER}", u[2]).replace("${MOBILE}", u[3]));
            for (Node n = all.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    Element doc = copy((Element) n, newDocument());
                    doc.setAttribute("name", ((Element) n).getAttribute("name"));
                    docs.put(n.getLocalName(), doc);
                }
            }
            services.put(user, docs);
        }
        return docs;
    }

    static List<Element> locations(String user) {
        return locations.computeIfAbsent(user, k -> new ArrayList<>());
    }

    static Element body(HttpExchange ex) throws Exception {
        return parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    static Element parse(String s) throws Exception {
        return copy(read(s), newDocument());
    }

    static Element read(String s) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(s))).getDocumentElement();
    }

    static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    /** Copies an element into the XSI namespace of the given document: names and text only (an xsi:nil element becomes empty). */
    static Element copy(Element src, Document to) {
        Element e = to.createElementNS(NS, src.getLocalName() != null ? src.getLocalName() : src.getTagName());
        if (to.getDocumentElement() == null) {
            to.appendChild(e);
        }
        boolean leaf = true;
        for (Node n = src.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                e.appendChild(copy((Element) n, to));
                leaf = false;
            }
        }
        if (leaf && !src.getTextContent().isEmpty()) {
            e.setTextContent(src.getTextContent());
        }
        return e;
    }

    /** Each top-level element sent replaces the stored one of the same name (lists such as simRingLocations as a whole); the rest stays. */
    static void merge(Element doc, Element sent) {
        for (Node n = sent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && !n.getLocalName().equals("locations")) {
                Element now = copy((Element) n, doc.getOwnerDocument());
                Element old = child(doc, n.getLocalName());
                if (old != null) {
                    doc.replaceChild(now, old);
                } else {
                    doc.appendChild(now);
                }
            }
        }
    }

    static Element child(Element e, String name) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    static String text(Element e, String name) {
        Element c = child(e, name);
        return c == null ? "" : c.getTextContent();
    }

    static boolean empty(Element e, String name) {
        return child(e, name) != null && text(e, name).isEmpty();
    }

    /** The child elements of a stored document as XML text. */
    static String inner(Element e) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            sb.append(xml(n).replace(" xmlns=\"" + NS + "\"", ""));
        }
        return sb.toString();
    }

    static String xml(Node n) throws Exception {
        Node out = n.cloneNode(true);
        if (out instanceof Element) {
            ((Element) out).removeAttribute("name");
        }
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(out), new StreamResult(w));
        return w.toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void ok(HttpExchange ex, String root, String content) throws Exception {
        send(ex, 200, "application/xml", DECL + "<" + root + " xmlns=\"" + NS + "\">" + content + "</" + root + ">");
    }

    static void error(HttpExchange ex, int status, int code, String summary) throws Exception {
        send(ex, status, "application/xml", DECL + "<ErrorInfo xmlns=\"" + NS + "\"><summary>" + esc(summary) + "</summary><summaryEnglish>"
                + esc(summary) + "</summaryEnglish><errorCode>" + code + "</errorCode></ErrorInfo>");
    }

    static void send(HttpExchange ex, int status, String type, String body) throws Exception {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        }
        send(ex, status, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, byte[] bytes) throws Exception {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
