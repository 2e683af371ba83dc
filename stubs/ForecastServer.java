/*
 * Stand-in for the forecast server at http://data.forecast-host.example/, which cannot be had here.
 * It serves what the MIDlet asks for, computed from the request and a data file read at start
 * (stubs/forecast-data.txt): the app attributes (GetAtt.aspx), the language, region, sub-region and
 * city lists (.dat), the labels and city names of a language (w/l/l.aspx) and the weather of a city
 * with a PNG placeholder made at request time (w/w.aspx). An unknown path, language or code
 * answers 404. Each request is printed with its status.
 *
 * Start from the project's root: java stubs/ForecastServer.java <port, 0 for any> [data file]
 * It listens on 127.0.0.1 only; the MIDlet reaches it through -Dhttp.proxyHost/-Dhttp.proxyPort.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import javax.imageio.ImageIO;

public class ForecastServer {
    static final List<String> languages = new ArrayList<>();
    static final Map<String, String[]> labels = new HashMap<>();
    static final Map<String, List<String[]>> attributes = new HashMap<>();
    /** Lists by request path ("r/reg", "cn/<code>", "c/<code>"), each entry a code and its names. */
    static final Map<String, List<String[]>> lists = new HashMap<>();
    static final Map<String, String[]> cities = new HashMap<>();
    static final Map<String, String[]> weather = new HashMap<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/forecast-data.txt"))) {
            String[] f = line.split("\t");
            switch (f[0]) {
                case "language" -> { languages.add(f[1]); add("l/l", f[1], f[2]); }
                case "labels" -> labels.put(f[1], f[2].split("\\|"));
                case "att" -> attributes.computeIfAbsent(f[1], k -> new ArrayList<>()).add(new String[] {f[2], f[3]});
                case "region" -> add("r/reg", Arrays.copyOfRange(f, 1, f.length));
                case "area" -> add("cn/" + f[1], Arrays.copyOfRange(f, 2, f.length));
                case "city" -> cities.put(f[2], add("c/" + f[1], Arrays.copyOfRange(f, 2, f.length)));
                case "weather" -> weather.put(f[1], Arrays.copyOfRange(f, 2, f.length));
                default -> { }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", ForecastServer::handle);
        server.start();
        System.out.println("Forecast stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    static String[] add(String list, String... entry) {
        lists.computeIfAbsent(list, k -> new ArrayList<>()).add(entry);
        return entry;
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getRawQuery();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int status = 200;
        try {
            reply(path, query == null ? "" : query, new DataOutputStream(body));
        } catch (NoSuchElementException | IndexOutOfBoundsException e) {
            status = 404;
            body.reset();
        }
        System.out.println(path + (query == null ? "" : "?" + query) + " " + status);
        exchange.sendResponseHeaders(status, body.size() == 0 ? -1 : body.size());
        exchange.getResponseBody().write(body.toByteArray());
        exchange.close();
    }

    static void reply(String path, String query, DataOutputStream out) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            params.put(pair.substring(0, Math.max(pair.indexOf('='), 0)), pair.substring(pair.indexOf('=') + 1));
        }
        if (path.equals("/GetAtt.aspx")) {
            List<String[]> pairs = attributes.get(params.get("F"));
            if (pairs == null) throw new NoSuchElementException();
            out.writeInt(pairs.size() * 2);
            for (String[] pair : pairs) {
                out.writeInt(Integer.parseInt(pair[0]));
                out.writeUTF(pair[1]);
            }
        } else if (path.equals("/w/l/l.aspx")) {
            // The labels of language l, then the name of each 8-character city code after '&'.
            String[] texts = labels.get(params.get("l"));
            int language = language(params.get("l"));
            String codes = params.getOrDefault("", "");
            out.writeInt(texts.length + codes.length() / 8);
            for (String label : texts) out.writeUTF(label);
            for (int i = 0; i + 8 <= codes.length(); i += 8) out.writeUTF(city(codes.substring(i, i + 8))[1 + language]);
        } else if (path.equals("/w/w.aspx")) {
            int language = language(params.get("l"));
            String[] day = weather.get(params.get("c"));
            if (day == null) throw new NoSuchElementException();
            int celsius = Integer.parseInt(day[0]);
            String temperature = "F".equals(params.get("u")) ? Math.round(celsius * 9 / 5.0 + 32) + " F" : celsius + " C";
            String[] lines = day[1 + language].split("\\|");
            out.writeInt(lines.length + 1);
            for (String line : lines) out.writeUTF(line.replace("{T}", temperature));
            byte[] png = image(params.get("i"));
            out.writeInt(png.length);
            out.write(png);
        } else if (path.startsWith("/w/") && path.endsWith(".dat")) {
            // /w/l/l.dat, or /w/<language>/r/reg.dat, /w/<language>/cn/<code>.dat, /w/<language>/c/<code>.dat
            String list = path.substring(3, path.length() - 4);
            int language = 0;
            if (!list.equals("l/l")) {
                String[] parts = list.split("/", 2);
                language = language(parts[0]);
                list = parts[1];
            }
            List<String[]> entries = lists.get(list);
            if (entries == null) throw new NoSuchElementException();
            out.writeInt(entries.size() * 2);
            for (String[] entry : entries) {
                out.writeUTF(entry[0]);
                out.writeUTF(entry[1 + language]);
            }
        } else {
            throw new NoSuchElementException();
        }
    }

    static int language(String code) {
        int index = languages.indexOf(code);
        if (index < 0) throw new NoSuchElementException();
        return index;
    }

    static String[] city(String code) {
        String[] entry = cities.get(code);
        if (entry == null) throw new NoSuchElementException();
        return entry;
    }

    /** A plain sun on sky: 52 px wide in colour for C256, 26 px in grey for C4 or black and white for BW. */
    static byte[] image(String mode) throws IOException {
        int size = "C256".equals(mode) ? 52 : 26;
        BufferedImage image = new BufferedImage(size, size, "C256".equals(mode) ? BufferedImage.TYPE_INT_RGB
                : "C4".equals(mode) ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(160, 200, 255));
        g.fillRect(0, 0, size, size);
        g.setColor(new Color(230, 120, 0));
        g.fillOval(size / 4, size / 4, size / 2, size / 2);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
