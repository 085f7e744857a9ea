/*
 * Stand-in for the app's HTTPS storage servers (u100001.storagebox.example, the guest hosts
 * u100001-subN.storagebox.example, storage.example and the store host), which these machines lack.
 * One small loopback HTTPS file server on 127.0.0.1:443, in its own JVM, serving root/<host>/ for
 * each host name: WebDAV PROPFIND (Depth 0 or 1), GET and HEAD with Range, HTML directory indexes,
 * PUT (create-only with If-None-Match: *), MKCOL and COPY with Destination (also on another of these
 * hosts) and Overwrite. Every request needs a
 * Basic header matching one of the given accounts; a storagebox host takes only the account that
 * is its first label. The names reach it through stubs/hosts (-Djdk.net.hosts.file), and its
 * self-signed certificate for them is stubs/trust.p12, the trust store of the test JVM. The
 * vendor's names, watch.vendor.example and get.vendor.example, go to the Vendor stand-in instead.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StorageServer implements AutoCloseable {
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]*)-([0-9]*)");
    private final File root;
    private final Map<String, String> accounts;
    private final Process process;
    private Vendor vendor;

    /**
     * Serves root, one folder per host name, to the accounts given as name to password, from a
     * JVM of its own (the test JVM's security providers break the JDK's TLS server), until close.
     */
    public StorageServer(File root, Map<String, String> accounts) throws Exception {
        this.root = root;
        this.accounts = accounts;
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), StorageServer.class.getName(), root.getPath()));
        for (Map.Entry<String, String> account : accounts.entrySet())
            command.add(account.getKey() + ":" + account.getValue());
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String ready = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (ready == null || !ready.startsWith("Serving")) { close(); throw new IOException("Storage stand-in did not start"); }
    }

    private StorageServer(File root, Map<String, String> accounts, Process none) throws IOException {
        this.root = root.getCanonicalFile();
        this.accounts = accounts;
        process = none;
        vendor = new Vendor(this.root);
    }

    @Override public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /** Runs the server: java -cp target/test-classes stubs.StorageServer FOLDER ACCOUNT:PASSWORD... */
    public static void main(String[] args) throws Exception {
        Map<String, String> accounts = new HashMap<>();
        for (int i = 1; i < args.length; i++)
            accounts.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
        StorageServer files = new StorageServer(new File(args[0]), accounts, null);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File("stubs/trust.p12"))) {
            keys.load(in, "stubs1".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, "stubs1".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                files.handle(exchange);
            } catch (Exception failure) {
                send(exchange, 500, null);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Serving " + files.root + " on https://127.0.0.1:443");
    }

    private void handle(HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":[0-9]+$", "").toLowerCase();
        if (host.endsWith(".vendor.example")) { vendor.handle(exchange, host); return; }
        if (!allowed(host, exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"storage\"");
            send(exchange, 401, null);
            return;
        }
        String path = exchange.getRequestURI().getPath();
        File file = resolve(host, path);
        if (file == null) { send(exchange, 403, null); return; }
        switch (exchange.getRequestMethod()) {
            case "PROPFIND": propfind(exchange, file, path); break;
            case "GET": case "HEAD": get(exchange, file, path); break;
            case "PUT": put(exchange, file); break;
            case "MKCOL":
                send(exchange, file.exists() ? 405 : !file.getParentFile().isDirectory() ? 409
                        : file.mkdir() ? 201 : 500, null);
                break;
            case "COPY": copy(exchange, file, host); break;
            default: send(exchange, 405, null);
        }
    }

    private boolean allowed(String host, String header) {
        if (header == null || !header.startsWith("Basic ")) return false;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException bad) { return false; }
        int colon = pair.indexOf(':');
        if (colon < 0) return false;
        String name = pair.substring(0, colon);
        if (!pair.substring(colon + 1).equals(accounts.get(name))) return false;
        return !host.endsWith(".storagebox.example") || host.equals(name + ".storagebox.example");
    }

    /** The file for a decoded request path under root/host, or null when it leaves that folder. */
    private File resolve(String host, String path) throws IOException {
        if (host.isEmpty() || host.contains("/") || host.startsWith(".")) return null;
        File folder = new File(root, host);
        // Each host's root folder exists, as on a real server.
        folder.mkdir();
        File file = new File(folder, path).getCanonicalFile();
        return file.toPath().startsWith(folder.getCanonicalFile().toPath()) ? file : null;
    }

    private void propfind(HttpExchange exchange, File file, String path) throws IOException {
        exchange.getRequestBody().readAllBytes();
        if (!file.exists()) { send(exchange, 404, null); return; }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<d:multistatus xmlns:d=\"DAV:\">\n");
        String base = file.isDirectory() && !path.endsWith("/") ? path + "/" : path;
        entry(xml, base, file);
        // Any Depth other than 0, even a missing header or infinity, lists only the folder's
        // direct children here, unlike WebDAV, where PROPFIND without a Depth header or with
        // infinity reports the whole subtree.
        if (file.isDirectory() && !"0".equals(exchange.getRequestHeaders().getFirst("Depth"))) {
            File[] children = file.listFiles();
            Arrays.sort(children);
            for (File child : children)
                entry(xml, base + child.getName() + (child.isDirectory() ? "/" : ""), child);
        }
        xml.append("</d:multistatus>\n");
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        send(exchange, 207, xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void entry(StringBuilder xml, String path, File file) {
        xml.append("<d:response><d:href>").append(escape(encode(path))).append("</d:href><d:propstat><d:prop>")
                .append(file.isDirectory() ? "<d:resourcetype><d:collection/></d:resourcetype>"
                        : "<d:resourcetype/><d:getcontentlength>" + file.length() + "</d:getcontentlength>")
                .append("</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>\n");
    }

    private void get(HttpExchange exchange, File file, String path) throws IOException {
        boolean head = exchange.getRequestMethod().equals("HEAD");
        if (file.isDirectory()) {
            StringBuilder html = new StringBuilder("<html><head><title>Index of ").append(escape(path))
                    .append("</title></head><body><h1>Index of ").append(escape(path)).append("</h1>\n<a href=\"../\">../</a><br>\n");
            File[] children = file.listFiles();
            Arrays.sort(children);
            for (File child : children) {
                String name = child.getName() + (child.isDirectory() ? "/" : "");
                html.append("<a href=\"").append(escape(encode(name))).append("\">").append(escape(name)).append("</a><br>\n");
            }
            html.append("</body></html>\n");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            byte[] body = html.toString().getBytes(StandardCharsets.UTF_8);
            if (head) { exchange.sendResponseHeaders(200, -1); return; }
            send(exchange, 200, body);
            return;
        }
        if (!file.isFile()) { send(exchange, 404, null); return; }
        long total = file.length(), start = 0, end = total - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher match = range == null ? null : RANGE.matcher(range.trim());
        if (match != null && match.matches() && !(match.group(1).isEmpty() && match.group(2).isEmpty())) {
            if (match.group(1).isEmpty()) {
                start = Math.max(0, total - Long.parseLong(match.group(2)));
            } else {
                start = Long.parseLong(match.group(1));
                if (!match.group(2).isEmpty()) end = Math.min(end, Long.parseLong(match.group(2)));
            }
            if (start >= total || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                send(exchange, 416, null);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = end - start + 1;
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] chunk = new byte[65536];
            while (length > 0) {
                int read = in.read(chunk, 0, (int) Math.min(chunk.length, length));
                if (read < 0) break;
                out.write(chunk, 0, read);
                length -= read;
            }
        }
    }

    /**
     * If-None-Match is honoured only as * on an existing file; other conditional headers such as
     * If-Match are ignored here, whereas an HTTP server that supports them would answer 412 when
     * they fail.
     */
    private void put(HttpExchange exchange, File file) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        boolean existed = file.exists();
        if (file.isDirectory()) send(exchange, 405, null);
        else if (existed && "*".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) send(exchange, 412, null);
        else if (!file.getParentFile().isDirectory()) send(exchange, 409, null);
        else {
            Files.write(file.toPath(), body);
            send(exchange, existed ? 204 : 201, null);
        }
    }

    /**
     * Only a single file can be copied here: a folder as the source gets 404, unlike WebDAV, where
     * COPY of a collection copies its members too. Depth is never read, and of the conditional
     * headers only Overwrite: F blocks the copy.
     */
    private void copy(HttpExchange exchange, File file, String host) throws IOException {
        String destination = exchange.getRequestHeaders().getFirst("Destination");
        if (destination == null) { send(exchange, 400, null); return; }
        URI target = URI.create(destination);
        // A destination on another host served here (a recording copied to storage.example) is
        // copied too, when the same credentials may write there.
        String to = target.getHost() == null ? host : target.getHost().toLowerCase();
        File copy = allowed(to, exchange.getRequestHeaders().getFirst("Authorization")) ? resolve(to, target.getPath()) : null;
        if (copy == null) send(exchange, 403, null);
        else if (!file.isFile()) send(exchange, 404, null);
        else if (copy.exists() && "F".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Overwrite"))) send(exchange, 412, null);
        else if (!copy.getParentFile().isDirectory()) send(exchange, 409, null);
        else {
            boolean existed = copy.exists();
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            send(exchange, existed ? 204 : 201, null);
        }
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0)
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private static String encode(String path) {
        try {
            return new URI(null, null, path, null).toASCIIString();
        } catch (java.net.URISyntaxException bad) { throw new IllegalArgumentException(bad); }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
