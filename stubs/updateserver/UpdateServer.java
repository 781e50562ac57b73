package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the web-bundle update server, which is the maker's and can't be had here. It
 * serves a folder of bundle zips: GET /api/latestVersion answers with the newest zip (its
 * configuration id is its modification time in seconds, its hash the SHA-1 of its bytes, its URL
 * carrying the requested version), and GET /bundles/&lt;name&gt; serves the zip itself.
 *
 * <pre>java stubs/updateserver/UpdateServer.java FOLDER PORT</pre>
 */
public final class UpdateServer {
    private static final Pattern VERSION = Pattern.compile("(?:^|&)versionId=([^&]*)");

    private UpdateServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Update server on port " + server.getAddress().getPort() + " serving " + args[0]);
    }

    /**
     * Starts serving the folder on the port (0 for a free one).
     */
    public static HttpServer start(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api/latestVersion", exchange -> latestVersion(exchange, folder));
        server.createContext("/bundles/", exchange -> {
            File bundle = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            send(exchange, bundle.isFile() ? 200 : 404, bundle.isFile() ? Files.readAllBytes(bundle.toPath()) : new byte[0]);
        });
        server.start();
        return server;
    }

    private static void latestVersion(HttpExchange exchange, File folder) throws IOException {
        File newest = null;
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().endsWith(".zip") && (newest == null || file.lastModified() > newest.lastModified())) {
                newest = file;
            }
        }
        if (newest == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        Matcher version = VERSION.matcher(query == null ? "" : query);
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/bundles/" + newest.getName()
                + "?version=" + (version.find() ? version.group(1) : "");
        String json = "{\"configurationId\":" + newest.lastModified() / 1000
                + ",\"url\":\"" + url.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"hash\":\"" + sha1(Files.readAllBytes(newest.toPath()))
                + "\",\"critical\":false,\"modificationTime\":\""
                + new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(newest.lastModified()))
                + "\"}";
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, json.getBytes("UTF-8"));
    }

    private static String sha1(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
