// Stand-in for the glasses board (a device): a small JDK-only HTTP server with the board's calls.
// Run: java stubs/board/board/BoardStub.java FRAMES_DIR HTTP_PORT STREAM_PORT OUT_DIR
//   main port:   GET /durum, /ayar?boy=&kalite=&ayna=&cevir=, /wifi?ssid=&sifre=, /matris?mod= | ?metin=,
//                POST /ekran?hedef=0|1|2 (1024 bytes; saved as OUT_DIR/ekran<hedef>-<n>.png), GET /kare
//   stream port: GET /akis, multipart/x-mixed-replace JPEG parts cycling FRAMES_DIR's *.jpg files
// Every call is logged as one line on stdout.
package board;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

public final class BoardStub {
    private static final int OLED_BYTES = 128 * 64 / 8;
    private static final long FRAME_INTERVAL_MS = 100;

    private final Path framesDir, outDir;
    private final HttpServer http, stream;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final long startedMs = System.currentTimeMillis();
    private final Map<String, Map<String, String>> lastQuery = new ConcurrentHashMap<>();
    private final Map<Integer, List<byte[]>> screens = new ConcurrentHashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final List<Long> sentFrames = new ArrayList<>();
    private volatile boolean running = true;
    private int frameIndex, screenCount;

    public BoardStub(Path framesDir, int httpPort, int streamPort, Path outDir) throws IOException {
        this.framesDir = framesDir;
        this.outDir = outDir;
        Files.createDirectories(outDir);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        stream = HttpServer.create(new InetSocketAddress("127.0.0.1", streamPort), 0);
        http.createContext("/", this::handle);
        stream.createContext("/", this::handleStream);
        http.setExecutor(pool);
        stream.setExecutor(pool);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: java stubs/board/board/BoardStub.java FRAMES_DIR HTTP_PORT STREAM_PORT OUT_DIR");
            System.exit(2);
        }
        BoardStub board = new BoardStub(Paths.get(args[0]), Integer.parseInt(args[1]),
            Integer.parseInt(args[2]), Paths.get(args[3]));
        board.start();
        System.out.println("board: http 127.0.0.1:" + board.port() + ", stream port " + board.streamPort());
    }

    public void start() {
        http.start();
        stream.start();
    }

    public void stop() {
        running = false;
        http.stop(0);
        stream.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int streamPort() {
        return stream.getAddress().getPort();
    }

    /** The query of the last call to path (e.g. "/wifi"), or null. */
    public Map<String, String> last(String path) {
        return lastQuery.get(path);
    }

    /** The OLED frames received for a target, oldest first. */
    public List<byte[]> screens(int target) {
        return new ArrayList<>(screens.getOrDefault(target, List.of()));
    }

    /** The logged lines so far. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    private void log(HttpExchange ex, int code) {
        String line = String.format(Locale.US, "%s %s -> %d", ex.getRequestMethod(), ex.getRequestURI(), code);
        log.add(line);
        System.out.println(line);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            switch (path) {
                case "/durum": {
                    reply(ex, 200, "application/json", status(ex).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                case "/ayar":
                case "/matris": {
                    lastQuery.put(path, q);
                    reply(ex, 200, "text/plain", ("ok " + q).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                case "/wifi": {
                    if (q.getOrDefault("ssid", "").isEmpty()) {
                        reply(ex, 400, "text/plain", "ssid gerekli".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    lastQuery.put(path, q);
                    reply(ex, 200, "text/plain", ("ok ssid=" + q.get("ssid")).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                case "/ekran": {
                    byte[] body = ex.getRequestBody().readAllBytes();
                    int target = parseTarget(q.get("hedef"));
                    if (!"POST".equals(ex.getRequestMethod()) || target < 0 || body.length != OLED_BYTES) {
                        reply(ex, 400, "text/plain", ("1024 bayt ve hedef 0..2 gerekli, gelen "
                            + body.length).getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    saveScreen(target, body);
                    reply(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                case "/kare": {
                    byte[] jpeg = nextFrame();
                    if (jpeg == null) reply(ex, 503, "text/plain", "kare yok".getBytes(StandardCharsets.UTF_8));
                    else reply(ex, 200, "image/jpeg", jpeg);
                    return;
                }
                default:
                    reply(ex, 404, "text/plain", "yok".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private void handleStream(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"/akis".equals(ex.getRequestURI().getPath())) {
                reply(ex, 404, "text/plain", "yok".getBytes(StandardCharsets.UTF_8));
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=kare");
            ex.sendResponseHeaders(200, 0);
            log(ex, 200);
            OutputStream out = ex.getResponseBody();
            while (running) {
                byte[] jpeg = nextFrame();
                if (jpeg != null) {
                    out.write(("--kare\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
                        + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(jpeg);
                    out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    synchronized (sentFrames) {
                        sentFrames.add(System.currentTimeMillis());
                    }
                }
                Thread.sleep(FRAME_INTERVAL_MS);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away or the board stopped: this stream ends.
        }
    }

    private String status(HttpExchange ex) {
        Map<String, String> wifi = lastQuery.get("/wifi");
        boolean station = wifi != null;
        long now = System.currentTimeMillis();
        double fps;
        synchronized (sentFrames) {
            sentFrames.removeIf(t -> t < now - 1000);
            fps = sentFrames.size();
        }
        return String.format(Locale.US,
            "{\"ip\":\"%s\",\"mod\":\"%s\",\"ssid\":\"%s\",\"rssi\":%d,\"heap\":%d,\"kamera\":%b,"
                + "\"oled\":2,\"kamera_fps\":%.1f,\"calisma_s\":%d,\"surum\":\"stub-1\"}",
            ex.getLocalAddress().getAddress().getHostAddress(), station ? "sta" : "ap",
            station ? wifi.get("ssid").replace("\"", "'") : "Zaltanix", 0,
            Runtime.getRuntime().freeMemory(), !frameFiles().isEmpty(), fps, (now - startedMs) / 1000);
    }

    private synchronized byte[] nextFrame() throws IOException {
        List<Path> files = frameFiles();
        if (files.isEmpty()) return null;
        return Files.readAllBytes(files.get(frameIndex++ % files.size()));
    }

    private List<Path> frameFiles() {
        try (Stream<Path> s = Files.list(framesDir)) {
            return s.filter(f -> f.toString().toLowerCase(Locale.ROOT).matches(".*\\.jpe?g"))
                .sorted().collect(Collectors.toList());
        } catch (IOException e) {
            return List.of();
        }
    }

    /** The packed frame: row-major, 8 pixels a byte, the leftmost pixel in the highest bit. */
    private void saveScreen(int target, byte[] frame) throws IOException {
        screens.computeIfAbsent(target, k -> Collections.synchronizedList(new ArrayList<>())).add(frame);
        BufferedImage img = new BufferedImage(128, 64, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 128 * 64; i++) {
            boolean on = (frame[i / 8] & (0x80 >> (i % 8))) != 0;
            img.setRGB(i % 128, i / 128, on ? 0xFFFFFF : 0);
        }
        int n;
        synchronized (this) {
            n = ++screenCount;
        }
        ImageIO.write(img, "png", outDir.resolve(String.format(Locale.US, "ekran%d-%04d.png", target, n)).toFile());
    }

    private static int parseTarget(String s) {
        try {
            int t = Integer.parseInt(s);
            return t >= 0 && t <= 2 ? t : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        log(ex, code);
    }
}
