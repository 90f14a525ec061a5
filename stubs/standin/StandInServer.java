/*
 * Stand-in for the vendor's servers (config, A/B test, GDPR, geo-IP, tracking log, user register,
 * payment, account): one HTTP proxy on 127.0.0.1 that the JVM's proxy settings send every request to;
 * routes on host and path.
 * https arrives as CONNECT host:443 and is answered with TLS using the key in the PKCS12 file named by
 * javax.net.ssl.trustStore (also the client's trust store). One request per connection (Connection: close).
 */
package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.*;

public final class StandInServer {

    public interface Handler { Response handle(Request request) throws Exception; }

    private static StandInServer instance;

    /** One line "METHOD scheme://host/path" per request that reached the server. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final ServerSocket serverSocket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-server"); t.setDaemon(true); return t; });
    private SSLContext sslContext;

    private StandInServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        pool.execute(this::acceptLoop);
    }

    /** Starts the server once per class loader; every call (re)points the JVM's proxy settings at it. */
    public static synchronized StandInServer start() {
        if (instance == null) {
            try {
                instance = new StandInServer();
                Tracking.routes(instance);
                Accounts.routes(instance);
                Ads.routes(instance);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(instance.port()));
        }
        System.setProperty("http.nonProxyHosts", "");
        return instance;
    }

    public int port() { return serverSocket.getLocalPort(); }

    /** Routes every request whose path ends with pathSuffix; the longest matching suffix wins. */
    public void route(String pathSuffix, Handler handler) { routes.put(pathSuffix, handler); }

    /** Reads stubs/standin/data/NAME (relative to the working directory) as UTF-8. */
    public static String readData(String name) {
        Path file = Paths.get("stubs", "standin", "data", name);
        if (!Files.isRegularFile(file)) throw new IllegalStateException("no stand-in data " + file.toAbsolutePath());
        try {
            return Files.readString(file, UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                pool.execute(() -> serve(socket));
            } catch (IOException e) {
                System.err.println("standin: accept failed: " + e);
            }
        }
    }

    private void serve(Socket socket) {
        Socket conn = socket;
        try {
            socket.setSoTimeout(30_000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] line = readRequestLine(in);
            if (line == null) return;
            Map<String, String> headers = readHeaders(in);
            String scheme = "http", host = null;
            if (line[0].equals("CONNECT")) {
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
                socket.getOutputStream().flush();
                host = stripPort(line[1]);
                SSLSocket ssl = (SSLSocket) sslContext().getSocketFactory().createSocket(socket, host, 443, true);
                ssl.setUseClientMode(false);
                conn = ssl;
                in = new BufferedInputStream(ssl.getInputStream());
                if ((line = readRequestLine(in)) == null) return;
                headers = readHeaders(in);
                scheme = "https";
            }
            String target = line[1];
            int start = target.indexOf("://");
            if (start >= 0) { // absolute form: http://host[:port]/path?query
                int end = start + 3;
                while (end < target.length() && target.charAt(end) != '/' && target.charAt(end) != '?') end++;
                host = stripPort(target.substring(start + 3, end));
                target = target.startsWith("/", end) ? target.substring(end) : "/" + target.substring(end);
            } else if (headers.containsKey("Host")) {
                host = stripPort(headers.get("Host"));
            }
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q), query = q < 0 ? "" : target.substring(q + 1);
            if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) {
                conn.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(ISO_8859_1));
            }
            byte[] body = readBody(in, headers);
            String hostName = host == null ? "" : host.toLowerCase(Locale.ROOT);
            Response response = handle(new Request(line[0], scheme, hostName, path, query, headers, body,
                    socket.getInetAddress().getHostAddress()));
            OutputStream out = conn.getOutputStream();
            out.write(("HTTP/1.1 " + response.status + " " + (response.status < 400 ? "OK" : "Error")
                    + "\r\nContent-Type: " + response.contentType + "\r\nContent-Length: " + response.body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
            out.write(response.body);
            out.flush();
        } catch (Exception e) {
            System.err.println("standin: connection failed: " + e);
        } finally {
            try { conn.close(); } catch (IOException ignored) { /* already gone */ }
        }
    }

    private Response handle(Request request) {
        log.add(request.toString());
        Handler handler = routes.entrySet().stream().filter(e -> request.path.endsWith(e.getKey()))
                .max(Comparator.comparingInt(e -> e.getKey().length())).map(Map.Entry::getValue).orElse(null);
        if (handler == null) return Response.text(404, "stand-in: no route for " + request.host + request.path);
        try {
            Response response = handler.handle(request);
            return response != null ? response : Response.text(500, "stand-in: handler returned null");
        } catch (Exception e) {
            System.err.println("standin: handler for " + request + " failed");
            e.printStackTrace();
            return Response.text(500, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private synchronized SSLContext sslContext() throws Exception {
        if (sslContext == null) {
            String file = System.getProperty("javax.net.ssl.trustStore");
            if (file == null) throw new IllegalStateException("javax.net.ssl.trustStore is not set (https needs it)");
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) { keyStore.load(in, password); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            sslContext = context;
        }
        return sslContext;
    }

    private static String[] readRequestLine(InputStream in) throws IOException {
        String line = readLine(in);
        return line == null || line.split(" ").length < 3 ? null : line.split(" "); // null: closed, or not HTTP
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.merge(line.substring(0, colon).trim(), line.substring(colon + 1).trim(), (a, b) -> a + ", " + b);
            }
        }
        return headers;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        byte[] body;
        if (headers.getOrDefault("Transfer-Encoding", "").toLowerCase(Locale.ROOT).contains("chunked")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            for (String size = readLine(in); ; size = readLine(in)) {
                if (size == null) throw new EOFException("chunked body ended early");
                int length = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (length == 0) break;
                buffer.write(readFully(in, length));
                readLine(in);
            }
            for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) { /* skip trailers */ }
            body = buffer.toByteArray();
        } else {
            String length = headers.get("Content-Length");
            body = length == null ? new byte[0] : readFully(in, Integer.parseInt(length.trim()));
        }
        // The body is decoded as its Content-Encoding declares: a body declared gzip that is not fails, as on a server.
        if (headers.getOrDefault("Content-Encoding", "").toLowerCase(Locale.ROOT).contains("gzip")) {
            try (InputStream gz = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = gz.readAllBytes();
            }
        }
        return body;
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] bytes = in.readNBytes(length);
        if (bytes.length != length) throw new EOFException("body ended after " + bytes.length + " of " + length);
        return bytes;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') line.append((char) c);
        return c == -1 && line.length() == 0 ? null : line.toString();
    }

    private static String stripPort(String hostPort) {
        if (hostPort.startsWith("[")) return hostPort.substring(0, hostPort.indexOf(']') + 1);
        int colon = hostPort.indexOf(':');
        return colon < 0 ? hostPort : hostPort.substring(0, colon);
    }

    static Map<String, String> parseForm(String form, Map<String, String> into) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), UTF_8));
        }
        return into;
    }

    public static final class Request {
        // host: without port, lower case; path: without query, not percent-decoded; query: raw, "" if none
        public final String method, scheme, host, path, query;
        public final Map<String, String> headers; // case-insensitive keys
        public final byte[] body;
        /** The client socket's remote address, e.g. "127.0.0.1". */
        public final String clientAddress;

        Request(String method, String scheme, String host, String path, String query, Map<String, String> headers,
                byte[] body, String clientAddress) {
            this.method = method; this.scheme = scheme; this.host = host; this.path = path; this.query = query;
            this.headers = Collections.unmodifiableMap(headers); this.body = body; this.clientAddress = clientAddress;
        }

        public String header(String name) { return headers.get(name); }
        public String bodyText() { return new String(body, UTF_8); }

        /** URL query parameters, then form body parameters (which win on a clash), URL-decoded. */
        public Map<String, String> params() {
            Map<String, String> params = parseForm(query, new LinkedHashMap<>());
            String type = header("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                parseForm(bodyText(), params);
            }
            return params;
        }

        public String param(String name) { return params().get(name); }
        @Override
        public String toString() { return method + " " + scheme + "://" + host + path; }
    }

    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        private Response(int status, String contentType, byte[] body) {
            this.status = status; this.contentType = contentType; this.body = body;
        }

        public static Response json(int status, String json) {
            return new Response(status, "application/json; charset=utf-8", json.getBytes(UTF_8));
        }
        public static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(UTF_8));
        }
        public static Response bytes(int status, String contentType, byte[] body) {
            return new Response(status, contentType, body);
        }
    }
}
