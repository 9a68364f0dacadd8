/*
 * STAND-IN FOR THE INSURER'S SERVER.
 *
 * The real server cannot be had, so this small HTTP server answers the app's requests from the
 * XML files in a data directory (default stubs/server/data). It is for development and tests only.
 *
 *   feeds/health_tips.php, feeds/active4life.php, feeds/locations.php
 *       items whose version is above last_version (all items without it), or <data status="2"/>
 *   lists/dance_cantons.php, dance_schools.php, therapie_cantons.php, therapie_methods.php
 *   swissclick/tanzlehrer_search.php, fitnesscenter_search.php, therapeuten_search.php
 *       the data filtered by every non-empty parameter
 *   swissclick/<form>.php
 *       <result>0</result> when the fields the app's form requires are present, else
 *       <result>1</result>; every request under swissclick/ is logged with decoded parameters
 *   the tips' and offers' pageurl (HTML) and image paths (generated PNG)
 *
 * Run from the project root:
 *   javac -d /tmp/insurer stubs/server/src/stub/server/InsurerServer.java
 *   java -cp /tmp/insurer stub.server.InsurerServer [port=8765] [dataDir=stubs/server/data]
 * In tests: InsurerServer s = InsurerServer.start(8765, dataDir); ... s.log(); s.stop();
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class InsurerServer {

    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_DATA_DIR = "stubs/server/data";

    private static final String XML_DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    private static final String NOTHING_NEW = XML_DECL + "<data status=\"2\"/>";

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private final Element tips;
    private final Element offers;
    private final Element locations;
    private final Element fitnessCenters;
    private final Element danceInstructors;
    private final Element therapists;
    /** Page path (no leading slash) to HTML, for every language of every tip and offer. */
    private final Map<String, String> pages = new LinkedHashMap<>();
    /** Image path (no leading slash) to PNG bytes, made when first asked for. */
    private final Map<String, byte[]> images = new LinkedHashMap<>();

    private InsurerServer(int port, Path dataDir) throws IOException {
        tips = load(dataDir.resolve("health_tips.xml"));
        offers = load(dataDir.resolve("active4life.xml"));
        locations = load(dataDir.resolve("locations.xml"));
        fitnessCenters = load(dataDir.resolve("fitness_centers.xml"));
        danceInstructors = load(dataDir.resolve("dance_instructors.xml"));
        therapists = load(dataDir.resolve("therapists.xml"));
        indexPagesAndImages(tips, "tip");
        indexPagesAndImages(offers, "offer");

        // Binds to the loopback address only, so just programs on the same machine can reach it;
        // the insurer's real server is reached by the app over the network.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "insurer-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts the server on localhost:port (0 picks a free port) with the data from dataDir. */
    public static InsurerServer start(int port, Path dataDir) throws IOException {
        InsurerServer s = new InsurerServer(port, dataDir);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Each request received under swissclick/ (forms and searches): path?decoded parameters. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public void clearLog() {
        log.clear();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path dataDir = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA_DIR);
        InsurerServer s = start(port, dataDir);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Insurer stand-in on http://localhost:" + s.port() + "/ with data from "
                + dataDir.toAbsolutePath().normalize());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int code;
        String type;
        byte[] body;
        String path = ex.getRequestURI().getPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        try {
            if (!ex.getRequestMethod().equals("GET") && !ex.getRequestMethod().equals("HEAD")) {
                code = 405;
                type = "text/plain; charset=UTF-8";
                body = "GET only\n".getBytes(StandardCharsets.UTF_8);
            } else {
                List<String[]> params = parseQuery(rawQuery);
                if (path.startsWith("/swissclick/")) {
                    String entry = path + (params.isEmpty() ? "" : "?" + joinDecoded(params));
                    log.add(entry);
                    System.out.println("[insurer-stub] form " + entry);
                }
                Object answer;
                synchronized (this) {
                    answer = route(path, params);
                }
                if (answer == null) {
                    code = 404;
                    type = "text/plain; charset=UTF-8";
                    body = ("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8);
                } else if (answer instanceof byte[]) {
                    code = 200;
                    // Not image/png: for that type the JVM's URL.getContent() decodes the image with
                    // AWT, where Android hands out the stream the app's image cache reads.
                    type = "application/octet-stream";
                    body = (byte[]) answer;
                } else {
                    String text = (String) answer;
                    code = 200;
                    type = text.startsWith("<!DOCTYPE html>") ? "text/html; charset=UTF-8" : "text/xml; charset=UTF-8";
                    body = text.getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (IllegalArgumentException e) {
            code = 400;
            type = "text/plain; charset=UTF-8";
            body = ("Bad request: " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            type = "text/plain; charset=UTF-8";
            body = ("Error: " + e + "\n").getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("[insurer-stub] " + ex.getRequestMethod() + " " + path
                + (rawQuery == null ? "" : "?" + rawQuery) + " -> " + code + " (" + body.length + " bytes)");
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** Returns the answer (String for XML/HTML, byte[] for PNG) or null for 404. */
    private Object route(String path, List<String[]> params) {
        switch (path) {
            case "/feeds/health_tips.php":
                return articleFeed(tips, "tip", "gesundheitstipp", lastVersion(params));
            case "/feeds/active4life.php":
                return articleFeed(offers, "offer", "active4life", lastVersion(params));
            case "/feeds/locations.php":
                return locationsFeed(lastVersion(params));
            case "/lists/dance_cantons.php":
                return nameList("kanton", distinct(children(danceInstructors, "tanzlehrer"), "schule_address", "kanton"));
            case "/lists/dance_schools.php":
                return nameList("tanzschule", distinct(children(danceInstructors, "tanzlehrer"), null, "schule_name"));
            case "/lists/therapie_cantons.php":
                return nameList("kanton", distinct(children(child(therapists, "therapeuten_list"), "therapeuten"), "address", "kanton"));
            case "/lists/therapie_methods.php":
                return methodList();
            case "/swissclick/tanzlehrer_search.php":
                return danceSearch(params);
            case "/swissclick/fitnesscenter_search.php":
                return fitnessSearch(params);
            case "/swissclick/therapeuten_search.php":
                return therapistSearch(params);
            default:
                break;
        }
        if (path.startsWith("/swissclick/")) {
            Boolean ok = formAccepted(path.substring("/swissclick/".length()), params);
            return ok == null ? null : "<result>" + (ok ? "0" : "1") + "</result>";
        }
        String key = path.startsWith("/") ? path.substring(1) : path;
        if (pages.containsKey(key)) {
            return pages.get(key);
        }
        if (images.containsKey(key)) {
            if (images.get(key) == null) {
                images.put(key, png(key));
            }
            return images.get(key);
        }
        return null;
    }

    /** Name/value pairs in order, decoded as UTF-8 form data; a name without '=' has value "". */
    private static List<String[]> parseQuery(String rawQuery) {
        List<String[]> result = new ArrayList<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.add(new String[] {URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8)});
        }
        return result;
    }

    private static String joinDecoded(List<String[]> params) {
        StringBuilder sb = new StringBuilder();
        for (String[] p : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(p[0]).append('=').append(p[1]);
        }
        return sb.toString();
    }

    /** The first value of the parameter, trimmed, or "" when it is absent. */
    private static String param(List<String[]> params, String name) {
        for (String[] p : params) {
            if (p[0].equals(name)) {
                return p[1].trim();
            }
        }
        return "";
    }

    private static boolean present(List<String[]> params, String name) {
        for (String[] p : params) {
            if (p[0].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** last_version as a number, or -1 (send everything) when absent, empty or not a number. */
    private static long lastVersion(List<String[]> params) {
        try {
            return Long.parseLong(param(params, "last_version"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- feeds

    /** Items of the data root newer than last, in data order. */
    private static List<Element> newer(Element root, String itemName, long last) {
        List<Element> result = new ArrayList<>();
        for (Element item : children(root, itemName)) {
            if (version(item) > last) {
                result.add(item);
            }
        }
        return result;
    }

    private static long version(Element item) {
        return Long.parseLong(item.getAttribute("version").trim());
    }

    private static String feedHead(List<Element> items) {
        long max = 0;
        for (Element item : items) {
            max = Math.max(max, version(item));
        }
        return XML_DECL + "<data status=\"1\">\n  <version>" + max + "</version>\n";
    }

    /** Tips or offers: one element per item and language. */
    private String articleFeed(Element root, String itemName, String outName, long last) {
        List<Element> items = newer(root, itemName, last);
        if (items.isEmpty()) {
            return NOTHING_NEW;
        }
        StringBuilder sb = new StringBuilder(feedHead(items));
        sb.append("  <").append(outName).append("_list>\n");
        for (Element item : items) {
            for (Element content : children(item, "content")) {
                sb.append("    <").append(outName)
                        .append(" id=\"").append(esc(item.getAttribute("id")))
                        .append("\" status=\"").append(esc(item.getAttribute("status")))
                        .append("\" lang=\"").append(esc(content.getAttribute("lang"))).append('"');
                if (isDeleted(item)) {
                    sb.append("/>\n");
                    continue;
                }
                sb.append(">\n");
                String category = content.hasAttribute("category") ? content.getAttribute("category") : item.getAttribute("category");
                leaf(sb, 6, "category", category);
                leaf(sb, 6, "title", text(content, "title"));
                leaf(sb, 6, "summary", text(content, "summary"));
                leaf(sb, 6, "text", text(content, "text"));
                leaf(sb, 6, "pageurl", content.getAttribute("pageurl"));
                leaf(sb, 6, "created_on", item.getAttribute("created_on"));
                sb.append("      <images>\n");
                leaf(sb, 8, "image", item.getAttribute("image"));
                leaf(sb, 8, "image_detail", item.getAttribute("image_detail"));
                sb.append("      </images>\n");
                for (String part : new String[] {"company", "address"}) {
                    if (child(item, part) != null) {
                        write(sb, child(item, part), 6);
                    }
                }
                sb.append("    </").append(outName).append(">\n");
            }
        }
        sb.append("  </").append(outName).append("_list>\n</data>\n");
        return sb.toString();
    }

    private String locationsFeed(long last) {
        List<Element> items = newer(locations, "location", last);
        if (items.isEmpty()) {
            return NOTHING_NEW;
        }
        StringBuilder sb = new StringBuilder(feedHead(items));
        sb.append("  <locations_list>\n");
        for (Element item : items) {
            if (isDeleted(item)) {
                sb.append("    <location id=\"").append(esc(item.getAttribute("id")))
                        .append("\" status=\"deleted\"/>\n");
            } else {
                write(sb, item, 4);
            }
        }
        sb.append("  </locations_list>\n</data>\n");
        return sb.toString();
    }

    private static boolean isDeleted(Element item) {
        return item.getAttribute("status").equals("deleted");
    }

    // ---------------------------------------------------------------- lists

    /** Distinct texts of item/[sub/]leaf, sorted the German way. */
    private static Set<String> distinct(List<Element> items, String sub, String leaf) {
        Set<String> result = new TreeSet<>(Collator.getInstance(Locale.GERMAN));
        for (Element item : items) {
            Element holder = sub == null ? item : child(item, sub);
            String value = holder == null ? "" : text(holder, leaf);
            if (!value.isEmpty()) {
                result.add(value);
            }
        }
        return result;
    }

    private static String nameList(String tag, Set<String> names) {
        StringBuilder sb = new StringBuilder(XML_DECL);
        sb.append("<data status=\"1\">\n  <").append(tag).append("_list>\n");
        for (String name : names) {
            sb.append("    <").append(tag).append(" name=\"").append(esc(name)).append("\"/>\n");
        }
        sb.append("  </").append(tag).append("_list>\n</data>\n");
        return sb.toString();
    }

    private String methodList() {
        StringBuilder sb = new StringBuilder(XML_DECL);
        sb.append("<data status=\"1\">\n");
        write(sb, child(therapists, "methode_list"), 2);
        sb.append("</data>\n");
        return sb.toString();
    }

    // ---------------------------------------------------------------- searches

    private String danceSearch(List<String[]> params) {
        String who = param(params, "tanzlehrer");
        String place = param(params, "plz_or_ort");
        String canton = param(params, "kanton");
        String school = param(params, "tanzschule");
        List<Element> hits = new ArrayList<>();
        for (Element t : children(danceInstructors, "tanzlehrer")) {
            Element a = child(t, "schule_address");
            if (allWordsIn(who, text(t, "vorname") + " " + text(t, "nachname"))
                    && matchesPlace(place, text(a, "plz"), text(a, "ort"))
                    && sameOrEmpty(canton, text(a, "kanton"))
                    && sameOrEmpty(school, text(t, "schule_name"))) {
                hits.add(t);
            }
        }
        return resultList("tanzlehrer_list", hits);
    }

    private String fitnessSearch(List<String[]> params) {
        String name = param(params, "name");
        String place = param(params, "plz_or_ort");
        List<Element> hits = new ArrayList<>();
        for (Element f : children(fitnessCenters, "fitnesscenter")) {
            Element a = child(f, "address");
            if (allWordsIn(name, text(f, "name")) && matchesPlace(place, text(a, "plz"), text(a, "ort"))) {
                hits.add(f);
            }
        }
        return resultList("fitnesscenter_list", hits);
    }

    private String therapistSearch(List<String[]> params) {
        String lastName = param(params, "name");
        String firstName = param(params, "vorname");
        String place = param(params, "plz_or_ort");
        String canton = param(params, "kanton");
        String method = param(params, "method");
        List<Element> hits = new ArrayList<>();
        for (Element t : children(child(therapists, "therapeuten_list"), "therapeuten")) {
            Element a = child(t, "address");
            boolean hasMethod = method.isEmpty();
            for (Element id : children(child(t, "method_list"), "method_id")) {
                hasMethod |= id.getTextContent().trim().equals(method);
            }
            if (allWordsIn(lastName, text(t, "name"))
                    && allWordsIn(firstName, text(t, "vorname"))
                    && matchesPlace(place, text(a, "plz"), text(a, "ort"))
                    && sameOrEmpty(canton, text(a, "kanton"))
                    && hasMethod) {
                hits.add(t);
            }
        }
        return resultList("therapeuten_list", hits);
    }

    private static String resultList(String listName, List<Element> hits) {
        StringBuilder sb = new StringBuilder(XML_DECL);
        sb.append("<data status=\"1\">\n  <").append(listName).append(">\n");
        for (Element hit : hits) {
            write(sb, hit, 4);
        }
        sb.append("  </").append(listName).append(">\n</data>\n");
        return sb.toString();
    }

    /** Every word of the query occurs in the text, ignoring case; an empty query matches. */
    private static boolean allWordsIn(String query, String text) {
        String haystack = text.toLowerCase(Locale.ROOT);
        for (String word : words(query)) {
            if (!haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** Every word of the query is the start of the postcode or occurs in the town. */
    private static boolean matchesPlace(String query, String plz, String ort) {
        String town = ort.toLowerCase(Locale.ROOT);
        for (String word : words(query)) {
            if (!plz.startsWith(word) && !town.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameOrEmpty(String query, String value) {
        return query.isEmpty() || query.equalsIgnoreCase(value.trim());
    }

    private static String[] words(String query) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        return q.isEmpty() ? new String[0] : q.split("\\s+");
    }

    // ---------------------------------------------------------------- forms

    /**
     * Whether the form request holds what the app's own form requires before sending (values
     * blank after trimming count as missing); null for an unknown form.
     */
    private static Boolean formAccepted(String form, List<String[]> p) {
        switch (form) {
            case "contact_draveren.php":
                // Sante24FormFragment.validate(): every field and a contact way.
                return filled(p, "last_name", "first_name", "birth_date", "street_number", "post_code", "town",
                        "country", "phone_number", "email", "query", "insurance") && contactWay(p);
            case "appointment.php":
                // AppointmentFragment.validate(); the centre is always sent, "-1" when none is chosen.
                return filled(p, "last_name", "first_name", "post_code", "town", "insurance", "birth_date",
                        "phone_number", "email", "active_health_centre") && contactWay(p);
            case "feedback.php":
                return filled(p, "comments", "first_name", "last_name");
            case "general_contact.php":
                return filled(p, "last_name", "first_name", "post_code", "town")
                        && (filled(p, "email") || filled(p, "phone_number"));
            case "contact_details.php":
                if (present(p, "request_consultation") || present(p, "request_offer")) {
                    // MyProfileDataFragment: consultation or call-back request.
                    return filled(p, "last_name", "first_name", "zip", "location", "phone_number", "email");
                }
                if (!present(p, "form_of_adress")) {
                    // MyProfileDataFragment.saveProfile(): the plain save requires no field.
                    return true;
                }
                // ChangeAddressFragment: the current contact details.
                return filled(p, "insurance_number", "form_of_adress", "last_name", "first_name", "street_number",
                        "zip", "location", "country");
            case "update_contact.php":
                return filled(p, "email", "effective_date");
            case "default_health_centre.php":
                return filled(p, "phone_id", "centre_id");
            case "default_agency.php":
                return filled(p, "phone_id", "agency_id");
            default:
                return null;
        }
    }

    private static boolean filled(List<String[]> params, String... names) {
        for (String name : names) {
            if (param(params, name).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** email_contact is "0" (phone) or "1" (email). */
    private static boolean contactWay(List<String[]> params) {
        String way = param(params, "email_contact");
        return way.equals("0") || way.equals("1");
    }

    // ---------------------------------------------------------------- pages and images

    private void indexPagesAndImages(Element root, String itemName) {
        for (Element item : children(root, itemName)) {
            if (isDeleted(item)) {
                continue;
            }
            String image = item.getAttribute("image");
            String detail = item.getAttribute("image_detail");
            for (String path : new String[] {image, detail}) {
                if (!path.isEmpty()) {
                    images.put(path, null);
                }
            }
            for (Element content : children(item, "content")) {
                String lang = content.getAttribute("lang");
                StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html lang=\"").append(esc(lang))
                        .append("\">\n<head>\n<meta charset=\"utf-8\">\n")
                        .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n")
                        .append("<title>").append(esc(text(content, "title"))).append("</title>\n</head>\n<body>\n")
                        .append("<h1>").append(esc(text(content, "title"))).append("</h1>\n");
                if (!detail.isEmpty()) {
                    html.append("<img src=\"/").append(esc(detail)).append("\" alt=\"\" style=\"max-width:100%\">\n");
                }
                html.append("<p><strong>").append(esc(text(content, "summary"))).append("</strong></p>\n")
                        .append("<p>").append(esc(text(content, "text"))).append("</p>\n");
                Element company = child(item, "company");
                Element address = child(item, "address");
                if (company != null) {
                    html.append("<p>").append(esc(text(company, "name")));
                    if (address != null) {
                        html.append(", ").append(esc(text(address, "plz"))).append(' ').append(esc(text(address, "ort")));
                    }
                    html.append("<br><a href=\"").append(esc(text(company, "link"))).append("\">")
                            .append(esc(text(company, "link"))).append("</a> &middot; <a href=\"mailto:")
                            .append(esc(text(company, "email"))).append("\">").append(esc(text(company, "email")))
                            .append("</a></p>\n");
                }
                html.append("</body>\n</html>\n");
                pages.put(content.getAttribute("pageurl"), html.toString());
            }
        }
    }

    /** A PNG of one colour (from the path) with some noise, so it is well over 1 KiB. */
    private static byte[] png(String path) {
        boolean detail = path.contains("_detail");
        int width = detail ? 320 : 120;
        int height = detail ? 200 : 90;
        Random random = new Random(path.hashCode());
        int base = Color.HSBtoRGB(random.nextFloat(), 0.45f, 0.85f);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int noise = random.nextInt(33) - 16;
                int r = clamp(((base >> 16) & 0xff) + noise);
                int g = clamp(((base >> 8) & 0xff) + noise);
                int b = clamp((base & 0xff) + noise);
                image.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    // ---------------------------------------------------------------- XML helpers

    private static Element load(Path file) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setCoalescing(true);
            factory.setIgnoringComments(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(file.toFile()).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        if (parent == null) {
            return result;
        }
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && nodes.item(i).getNodeName().equals(name)) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    private static Element child(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Trimmed text of the named child, or "" when there is none. */
    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? "" : e.getTextContent().trim();
    }

    private static void leaf(StringBuilder sb, int indent, String name, String text) {
        sb.append(" ".repeat(indent)).append('<').append(name).append('>').append(esc(text))
                .append("</").append(name).append(">\n");
    }

    /** Writes a data element as it is, without any "version" attribute; text is kept on one line. */
    private static void write(StringBuilder sb, Element e, int indent) {
        sb.append(" ".repeat(indent)).append('<').append(e.getTagName());
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr a = (Attr) attributes.item(i);
            if (!a.getName().equals("version")) {
                sb.append(' ').append(a.getName()).append("=\"").append(esc(a.getValue())).append('"');
            }
        }
        List<Element> elements = new ArrayList<>();
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) nodes.item(i));
            }
        }
        if (elements.isEmpty()) {
            sb.append('>').append(esc(e.getTextContent().trim())).append("</").append(e.getTagName()).append(">\n");
            return;
        }
        sb.append(">\n");
        for (Element c : elements) {
            write(sb, c, indent + 2);
        }
        sb.append(" ".repeat(indent)).append("</").append(e.getTagName()).append(">\n");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
