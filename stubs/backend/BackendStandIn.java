/*
 * Stand-in for the real identification backend (the server BackendUploader posts recordings to),
 * which can't be had here. Plain JDK HTTP server on 127.0.0.1, for tests and tools/start only.
 *
 * POST /upload, multipart/form-data with the parts fieldRecordingInJson, userInJson, deviceInJson,
 * applicationInJson (JSON objects) and file (a 16-bit PCM WAV). The reply is the JSON that
 * io.brinenex.lark.model.answer.ResponseFromBackend reads, computed from the upload:
 *  - a missing part, unreadable JSON or a file that is no 16-bit PCM WAV: result "Error" + message;
 *  - a WAV without sound (no samples, or all zero): result "OK", empty answer;
 *  - otherwise result "OK" and up to three species from species.csv, ranked by how near their song
 *    pitch is to the recording's (zero crossings), probability = loudness (RMS) x nearness.
 * Other paths answer 404. Start: BackendStandIn.start(port) (0 = any free port), url(), stop();
 * or `java ... backend.BackendStandIn [port]`, which prints the URL.
 */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendStandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String[] JSON_PARTS = {"fieldRecordingInJson", "userInJson", "deviceInJson", "applicationInJson"};
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("(?i)content-disposition:[^\r\n]*;\\s*name=\"([^\"]*)\"");

    private final HttpServer server;
    private final List<String[]> species;

    private BackendStandIn(HttpServer server, List<String[]> species) {
        this.server = server;
        this.species = species;
    }

    public static BackendStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BackendStandIn standIn = new BackendStandIn(server, loadSpecies());
        server.createContext("/upload", standIn::handle);
        server.start();
        return standIn;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BackendStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(standIn.url());
    }

    /** species.csv from the class path if it is there, else from stubs/backend/ of the project dir. */
    private static List<String[]> loadSpecies() throws IOException {
        List<String> lines;
        try (InputStream in = BackendStandIn.class.getResourceAsStream("species.csv")) {
            lines = in != null ? Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"))
                    : Files.readAllLines(Paths.get("stubs", "backend", "species.csv"));
        }
        List<String[]> rows = new ArrayList<>();
        for (String line : lines) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.trim().split(","));
        }
        return rows;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        try {
            if (!"/upload".equals(exchange.getRequestURI().getPath()) || !"POST".equals(exchange.getRequestMethod())) {
                status = "/upload".equals(exchange.getRequestURI().getPath()) ? 405 : 404;
                reply = new byte[0];
            } else {
                byte[] body = exchange.getRequestBody().readAllBytes();
                reply = MAPPER.writeValueAsBytes(answer(exchange.getRequestHeaders().getFirst("Content-Type"), body));
            }
        } catch (RuntimeException e) {
            status = 500;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private ObjectNode answer(String contentType, byte[] body) {
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) return reply("Error", "The request is not multipart/form-data");
        Map<String, byte[]> parts = parts(body, boundary.group(1));
        for (String name : JSON_PARTS) {
            if (!parts.containsKey(name)) return reply("Error", "Missing part: " + name);
            try {
                if (!MAPPER.readTree(parts.get(name)).isObject()) return reply("Error", "Unreadable JSON in part: " + name);
            } catch (IOException e) {
                return reply("Error", "Unreadable JSON in part: " + name);
            }
        }
        if (!parts.containsKey("file")) return reply("Error", "Missing part: file");
        short[] samples = wavSamples(parts.get("file"));
        if (samples == null) return reply("Error", "The file is not a 16-bit PCM WAV recording");

        double sum = 0;
        int crossings = 0;
        for (int i = 0; i < samples.length; i++) {
            sum += (double) samples[i] * samples[i];
            if (i > 0 && (samples[i - 1] < 0) != (samples[i] < 0)) crossings++;
        }
        if (sum == 0) return reply("OK", "No sound in the recording");
        double loudness = Math.min(1.0, Math.sqrt(sum / samples.length) / 8192);
        double pitch = crossings * (double) sampleRate(parts.get("file")) / (2.0 * samples.length);

        List<double[]> ranked = new ArrayList<>(); // {row index, probability}
        for (int i = 0; i < species.size(); i++) {
            double songHz = Double.parseDouble(species.get(i)[2]);
            double p = Math.round(loudness * Math.min(pitch, songHz) / Math.max(pitch, songHz) * 1000) / 1000.0;
            if (p >= 0.01) ranked.add(new double[]{i, p});
        }
        ranked.sort((a, b) -> Double.compare(b[1], a[1]));
        ObjectNode reply = reply("OK", ranked.isEmpty() ? "No species recognised" : "Species identified");
        ArrayNode answer = (ArrayNode) reply.get("answer");
        for (double[] r : ranked.subList(0, Math.min(3, ranked.size()))) {
            ObjectNode element = answer.addObject();
            element.putObject("species")
                    .put("speciesNameLatin", species.get((int) r[0])[0])
                    .put("speciesNameCommon", species.get((int) r[0])[1]);
            element.put("probability", r[1]);
        }
        return reply;
    }

    private static ObjectNode reply(String result, String message) {
        ObjectNode reply = MAPPER.createObjectNode().put("result", result).put("message", message);
        reply.putArray("answer");
        return reply;
    }

    /** Part name -> part body of a multipart/form-data body. */
    private static Map<String, byte[]> parts(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            int contentStart = indexOf(body, headersEnd, start);
            int next = contentStart < 0 ? -1 : indexOf(body, delimiter, contentStart);
            if (next < 0) break;
            Matcher name = PART_NAME.matcher(new String(body, start, contentStart - start, StandardCharsets.ISO_8859_1));
            if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(body, contentStart + 4, Math.max(contentStart + 4, next - 2)));
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Offset of the chunk with this id in a RIFF/WAVE file, or -1. */
    private static int chunk(byte[] wav, String id) {
        if (wav.length < 12 || !new String(wav, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
                || !new String(wav, 8, 4, StandardCharsets.ISO_8859_1).equals("WAVE")) return -1;
        for (long off = 12; off + 8 <= wav.length; off += 8 + (((le(wav, (int) off + 4, 4) & 0xffffffffL) + 1) & ~1L)) {
            if (new String(wav, (int) off, 4, StandardCharsets.ISO_8859_1).equals(id)) return (int) off;
        }
        return -1;
    }

    private static int sampleRate(byte[] wav) {
        return le(wav, chunk(wav, "fmt ") + 12, 4);
    }

    /** Samples of the first channel of a 16-bit PCM WAV, or null if it is none. */
    private static short[] wavSamples(byte[] wav) {
        int fmt = chunk(wav, "fmt ");
        int data = chunk(wav, "data");
        if (fmt < 0 || data < 0 || fmt + 24 > wav.length || le(wav, fmt + 8, 2) != 1 || le(wav, fmt + 22, 2) != 16) return null;
        int channels = Math.max(1, le(wav, fmt + 10, 2));
        int end = (int) Math.min(wav.length, data + 8L + (le(wav, data + 4, 4) & 0xffffffffL));
        short[] samples = new short[(end - data - 8) / (2 * channels)];
        for (int i = 0; i < samples.length; i++) samples[i] = (short) le(wav, data + 8 + 2 * channels * i, 2);
        return samples;
    }

    private static int le(byte[] b, int off, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) v = (v << 8) | (b[off + i] & 0xff);
        return v;
    }
}
