// Replacement, for runs and tests here, of the town web service that the app calls at fixed
// https addresses which can't be reached from this machine. Point the app at it with the
// "web_service_url" value of its "Settings" preferences (MySettings.VAL_WEB_SERVICE_URL).
package townservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Keeps its towns as files in a folder: countries.xml, and one town-GUID.xml a town in the form
 * ws_download_town answers. It serves:
 * <ul>
 * <li>ws_town_list.aspx: the countries and the towns (without zones), filtered by "town";</li>
 * <li>ws_download_town.aspx?guid=: one town with its zones;</li>
 * <li>ws_upload_town.aspx: form field xml, the town as the app uploads it; stored with a version
 * one above the stored one, answering OK;</li>
 * <li>ws_upload_data.aspx: form fields type and data (XML), kept under uploads/, answering OK.</li>
 * </ul>
 * Malformed input is answered with an ERROR text.
 */
public class TownService {
    private static final String PATH = "/desktopmodules/parkingsms/";
    private final File folder;
    private final HttpServer server;

    public TownService(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        handle("ws_town_list.aspx", e -> townList(query(e).getOrDefault("town", "")));
        handle("ws_download_town.aspx", e -> downloadTown(query(e).get("guid")));
        handle("ws_upload_town.aspx", e -> uploadTown(form(e).get("xml")));
        handle("ws_upload_data.aspx", e -> {
            Map<String, String> form = form(e);
            return uploadData(form.get("type"), form.get("data"));
        });
        server.start();
    }

    public int getPort() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "stubs/towns");
        TownService service = new TownService(folder, port);
        System.out.println("Town service on http://127.0.0.1:" + service.getPort() + " serving " + folder.getAbsolutePath());
    }

    private synchronized String townList(String mask) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><towns>");
        File countries = new File(folder, "countries.xml");
        if (countries.exists()) {
            NodeList list = parse(Files.readString(countries.toPath())).getElementsByTagName("country");
            for (int i = 0; i < list.getLength(); i++) {
                Element c = (Element) list.item(i);
                xml.append("<country>").append(field("country_iso2", text(c, "country_iso2")))
                        .append(field("country_iso3", text(c, "country_iso3")))
                        .append(field("country_name", text(c, "country_name"))).append("</country>");
            }
        }
        for (File file : townFiles()) {
            Element town = parse(Files.readString(file.toPath())).getDocumentElement();
            if (!text(town, "name").toLowerCase().contains(mask.toLowerCase())) continue;
            xml.append("<town>");
            for (String tag : new String[]{"guid", "name", "zones", "author", "iso2", "version"}) {
                xml.append(field(tag, text(town, tag)));
            }
            xml.append("</town>");
        }
        return xml.append("</towns>").toString();
    }

    private synchronized String downloadTown(String guid) throws Exception {
        File file = townFile(guid);
        if (guid == null || !file.exists()) throw new IllegalArgumentException("unknown town " + guid);
        return Files.readString(file.toPath());
    }

    /** The app's upload form: guid, name, zones_desc, author, version and zones/zone. */
    private synchronized String uploadTown(String xml) throws Exception {
        Element town = parse(xml).getDocumentElement();
        String guid = text(town, "guid");
        NodeList zones = town.getElementsByTagName("zone");
        if (!"town".equals(town.getTagName()) || guid.isEmpty() || text(town, "name").isEmpty() || zones.getLength() == 0) {
            throw new IllegalArgumentException("a town needs a guid, a name and zones");
        }
        File file = townFile(guid);
        int version = 1;
        String iso2 = "00";
        if (file.exists()) {
            Element stored = parse(Files.readString(file.toPath())).getDocumentElement();
            version = Integer.parseInt(text(stored, "version")) + 1;
            iso2 = text(stored, "iso2");
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><town>")
                .append(field("guid", guid)).append(field("name", text(town, "name")))
                .append(field("zones", text(town, "zones_desc"))).append(field("author", text(town, "author")))
                .append(field("iso2", iso2)).append(field("version", Integer.toString(version)));
        for (int i = 0; i < zones.getLength(); i++) {
            out.append("<zone>");
            for (Node n = zones.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) out.append(field(n.getNodeName(), n.getTextContent()));
            }
            out.append("</zone>");
        }
        Files.writeString(file.toPath(), out.append("</town>").toString());
        return "OK";
    }

    private synchronized String uploadData(String type, String data) throws Exception {
        if (type == null || type.isEmpty() || !type.matches("[A-Za-z0-9_]+") || data == null) {
            throw new IllegalArgumentException("type and data are required");
        }
        parse(data);
        File uploads = new File(folder, "uploads");
        uploads.mkdirs();
        File file = new File(uploads, System.currentTimeMillis() + "-" + type + ".xml");
        Files.writeString(file.toPath(), data);
        return "OK";
    }

    private File[] townFiles() {
        File[] files = folder.listFiles((dir, name) -> name.startsWith("town-") && name.endsWith(".xml"));
        if (files == null) return new File[0];
        java.util.Arrays.sort(files);
        return files;
    }

    private File townFile(String guid) {
        if (guid == null || !guid.matches("[A-Za-z0-9-]+")) throw new IllegalArgumentException("bad guid " + guid);
        return new File(folder, "town-" + guid + ".xml");
    }

    private static Document parse(String xml) throws Exception {
        if (xml == null) throw new IllegalArgumentException("no xml");
        // The text is already decoded, so the encoding that its declaration names does not apply.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static String text(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(tag)) return n.getTextContent();
        }
        return "";
    }

    private static String field(String tag, String value) {
        String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + tag + ">" + escaped + "</" + tag + ">";
    }

    private interface Work {
        String run(HttpExchange exchange) throws Exception;
    }

    private void handle(String page, Work work) {
        server.createContext(PATH + page, exchange -> {
            try {
                send(exchange, 200, work.run(exchange));
            } catch (Exception ex) {
                send(exchange, 400, "ERROR: " + ex.getMessage());
            }
        });
    }

    private static Map<String, String> query(HttpExchange exchange) {
        return decode(exchange.getRequestURI().getRawQuery());
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = query(exchange);
        fields.putAll(decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        return fields;
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
