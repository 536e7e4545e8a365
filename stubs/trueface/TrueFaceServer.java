// Stand-in for the TrueFace face server (not to be had here), JDK only: answers the app's enroll, collection,
// train and identify calls on this machine. A picture shows a face when its small grey thumbnail has contrast;
// a match is scored by the correlation of two such thumbnails (confidence 0..1).
// Start: java stubs/trueface/TrueFaceServer.java PORT
package trueface;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class TrueFaceServer {
    private static final int SIZE = 16;
    private static final Pattern FIELD = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"((?:[^\"\\\\]++|\\\\.)*+)\"");

    private final Map<String, String> names = new HashMap<>();
    private final Map<String, List<double[]>> faces = new HashMap<>();
    private final Map<String, Set<String>> collections = new HashMap<>();
    private final Map<String, List<String>> trained = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("TrueFace stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
    }

    /** Listens on this machine only; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        TrueFaceServer state = new TrueFaceServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String answer = state.answer(exchange.getRequestURI().getPath(), fields(exchange));
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(answer.isEmpty() ? 404 : 200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
            }
        });
        server.start();
        return server;
    }

    private synchronized String answer(String path, Map<String, String> in) throws IOException {
        if (path.endsWith("/enroll")) {
            List<double[]> shown = new ArrayList<>();
            for (int i = 0; in.containsKey("img" + i); i++) {
                double[] face = face(in.get("img" + i));
                if (face != null) shown.add(face);
            }
            if (shown.isEmpty()) return failure("no face detected in the enrollment images.");
            String id = UUID.randomUUID().toString();
            names.put(id, in.getOrDefault("name", ""));
            faces.put(id, shown);
            return "{\"success\": true, \"message\": \"enrollment created.\", \"data\": {\"enrollment_id\": \"" + id + "\"}}";
        }
        String collection = in.getOrDefault("collection_id", "");
        if (path.endsWith("/collection")) {
            String id = in.getOrDefault("enrollment_id", "");
            if (!faces.containsKey(id)) return failure("enrollment not found.");
            collections.computeIfAbsent(collection, c -> new LinkedHashSet<>()).add(id);
            return "{\"success\": true, \"message\": \"enrollment added to collection.\"}";
        }
        if (path.endsWith("/train")) {
            if (!collections.containsKey(collection)) return failure("collection not found.");
            trained.put(collection, new ArrayList<>(collections.get(collection)));
            return "{\"success\": true, \"message\": \"collection trained.\"}";
        }
        if (!path.endsWith("/identify")) return "";
        double[] face = face(in.getOrDefault("img", ""));
        if (face == null) return failure("no face detected.");
        if (!collections.containsKey(collection)) return failure("collection not found.");
        String best = null;
        double confidence = 0;
        for (String id : trained.getOrDefault(collection, List.of())) {
            for (double[] known : faces.get(id)) {
                double score = correlation(face, known);
                if (best == null || score > confidence) {
                    best = id;
                    confidence = score;
                }
            }
        }
        return "{\"success\": true, \"message\": \"identification done.\", \"data\": [{\"key\": " + text(best)
                + ", \"name\": " + text(best == null ? null : names.get(best)) + ", \"confidence\": " + confidence + "}]}";
    }

    /** The picture's grey thumbnail, less its mean and scaled to length 1, or null when it has no contrast. */
    private static double[] face(String base64) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        if (image == null) return null;
        double[] grey = new double[SIZE * SIZE];
        double mean = 0;
        for (int i = 0; i < grey.length; i++) {
            int rgb = image.getRGB((i % SIZE) * image.getWidth() / SIZE, (i / SIZE) * image.getHeight() / SIZE);
            grey[i] = 0.299 * (rgb >> 16 & 255) + 0.587 * (rgb >> 8 & 255) + 0.114 * (rgb & 255);
            mean += grey[i] / grey.length;
        }
        double length = 0;
        for (int i = 0; i < grey.length; i++) {
            grey[i] -= mean;
            length += grey[i] * grey[i];
        }
        if (Math.sqrt(length / grey.length) < 8) return null;
        double norm = Math.sqrt(length);
        for (int i = 0; i < grey.length; i++) grey[i] /= norm;
        return grey;
    }

    private static double correlation(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) sum += a[i] * b[i];
        return Math.max(0, Math.min(1, sum));
    }

    private static String failure(String message) {
        return "{\"success\": false, \"message\": " + text(message) + "}";
    }

    private static String text(String value) {
        if (value == null) return "null";
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < ' ') out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    /** The string fields of the request's flat JSON object. */
    private static Map<String, String> fields(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        Matcher m = FIELD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) {
            StringBuilder value = new StringBuilder();
            String raw = m.group(2);
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (c != '\\') {
                    value.append(c);
                    continue;
                }
                c = raw.charAt(++i);
                if (c == 'u') {
                    value.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    value.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
                }
            }
            fields.put(m.group(1), value.toString());
        }
        return fields;
    }
}
