/*
 * Stand-in for the Wi-Fi camera, which is a device: a small HTTP server on 127.0.0.1 port 80 that
 * serves one folder of this machine as the camera's storage. It is not the camera's firmware; it
 * answers what the app sends:
 *   /cgi-bin/Config.cgi?action=dir&property=DIR&format=F&count=N&from=K
 *       up to N files of DIR from offset K, a line "path TAB size TAB time" each, of extension F
 *       or of any with F=all, then "completed" when the last file is in, else "more"
 *   /cgi-bin/Config.cgi?action=del&property=/DIR/NAME   deletes that file
 *   /DIR/NAME                                           the file's bytes, at about 1 MB a second
 * Start it on a folder (as root, for port 80): java stubs/camera/CameraStandIn.java FOLDER
 */
package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraStandIn {
    private final File mRoot;
    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public CameraStandIn(File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.equals("/cgi-bin/Config.cgi")) {
                sendFile(exchange, new File(mRoot, path));
                return;
            }
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String action = query.get("action");
            if ("dir".equals(action)) {
                send(exchange, 200, list(query.get("property"), query.get("format"),
                        Integer.parseInt(query.get("count")), Integer.parseInt(query.get("from"))));
            } else if ("del".equals(action)) {
                File file = new File(mRoot, query.get("property"));
                boolean deleted = file.isFile() && file.delete();
                send(exchange, deleted ? 200 : 404, deleted ? "OK" : "no such file");
            } else {
                send(exchange, 400, "unknown action");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private String list(String directory, String format, int count, int from) {
        File[] all = new File(mRoot, directory).listFiles();
        List<File> files = new ArrayList<>();
        for (File file : all == null ? new File[0] : all) {
            String name = file.getName();
            if (file.isFile() && ("all".equals(format) || name.endsWith("." + format))) {
                files.add(file);
            }
        }
        files.sort(null);
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder answer = new StringBuilder();
        for (File file : files.subList(Math.min(from, files.size()), Math.min(from + count, files.size()))) {
            answer.append('/').append(directory).append('/').append(file.getName()).append('\t')
                    .append(file.length()).append('\t').append(time.format(new Date(file.lastModified()))).append('\n');
        }
        return answer.append(from + count >= files.size() ? "completed" : "more").append('\n').toString();
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "no such file");
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
                Thread.sleep(16);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws IOException {
        new CameraStandIn(new File(args[0]));
        System.out.println("camera stand-in serving " + args[0] + " on http://127.0.0.1:80");
    }
}
