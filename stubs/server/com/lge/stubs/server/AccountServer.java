// Stands in for the account sign-in service: a small server on this machine. It is an HTTP proxy
// on 127.0.0.1 that answers CONNECT for any host with a certificate from its own local CA, and
// answers the service's calls and pages itself (SignInService). The app reaches it through the
// JVM's proxy and trust-store settings only (useAsProxy).
package com.lge.stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocket;

public final class AccountServer {
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    /**
     * One CA per JVM, kept in the folder named by this system property: the default TLS context
     * reads the trust store once, so every server of the JVM (of any class loader) must share it.
     */
    private static final String CA_DIR = "account-server.ca-dir";
    private static LocalCa ca;

    private final SignInService service;
    private final Map<String, Integer> outages = new ConcurrentHashMap<>();
    private volatile boolean offline;
    private ServerSocket serverSocket;

    /** Users from stubs/server/users.properties (relative to the working folder, the project root). */
    public AccountServer() throws IOException {
        service = new SignInService(Path.of("stubs", "server", "users.properties"));
    }

    //==== life cycle =============================================================================

    /** Listens on 127.0.0.1 (port 0 = any free port); the first start of the JVM makes the CA. */
    public synchronized int start(int port) throws IOException {
        localCa();
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        ExecutorService workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "account-server");
            t.setDaemon(true);
            return t;
        });
        ServerSocket listening = serverSocket;
        workers.execute(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    workers.execute(() -> serve(socket));
                } catch (IOException e) {
                    // the next connection is taken all the same
                }
            }
        });
        return getPort();
    }

    private static synchronized LocalCa localCa() throws IOException {
        if (ca == null) {
            try {
                String dir = System.getProperty(CA_DIR);
                if (dir == null) {
                    Path made = Files.createTempDirectory("account-server-");
                    for (String name : new String[] {"", "ca.jks", "truststore.jks"}) {
                        made.resolve(name).toFile().deleteOnExit();
                    }
                    dir = made.toString();
                    System.setProperty(CA_DIR, dir);
                }
                ca = new LocalCa(Path.of(dir));
            } catch (Exception e) {
                throw new IOException("local CA", e);
            }
        }
        return ca;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** JKS trust store holding the local CA, password {@link #getTrustStorePassword()}. */
    public Path getTrustStore() {
        return ca.trustStore;
    }

    public String getTrustStorePassword() {
        return LocalCa.TRUST_STORE_PASSWORD;
    }

    /**
     * Points this JVM's HTTP and HTTPS proxy at this server and its trust store at the local CA.
     * Call it before the first HTTPS connection of the JVM: the default TLS context reads the
     * trust store once.
     */
    public void useAsProxy() {
        String port = String.valueOf(getPort());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("javax.net.ssl.trustStore", getTrustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", getTrustStorePassword());
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
    }

    /** Starts a server on any free port and makes this JVM use it (useAsProxy). */
    public static AccountServer startAsProxy() throws IOException {
        AccountServer server = new AccountServer();
        server.start(0);
        server.useAsProxy();
        return server;
    }

    //==== hooks and state for tests and the run tool =============================================

    /** Makes an issued access token revoked: calls signed with it answer LG.OAUTH.EC.1002. */
    public void revokeToken(String accessToken) {
        service.revoke(accessToken);
    }

    /** Makes an issued access token expired: calls signed with it answer LG.OAUTH.EC.1002. */
    public void expireToken(String accessToken) {
        service.expire(accessToken);
    }

    /** Access tokens issued to one user, oldest first. */
    public List<String> getIssuedTokens(String userId) {
        return service.issuedTokens(userId);
    }

    public Set<String> getRevokedTokens() {
        return service.revokedTokens();
    }

    /** Adds a user (type LGE) who has joined these services, as the data file would. */
    public void addUser(String userId, String password, String country, String... services) {
        service.addUser(userId, password, country, services);
    }

    /** The list /config/config answers as NO_REDIRECT_URLS. */
    public void setNoRedirectUrls(List<String> urls) {
        service.setNoRedirectUrls(urls);
    }

    /** Service codes the user has joined (what /users/services answers). */
    public List<String> getServices(String userId) {
        return service.services(userId);
    }

    /** Service codes whose terms the user has agreed to (terms_update). */
    public List<String> getAgreedTerms(String userId) {
        return service.agreedTerms(userId);
    }

    /** The phone's network reaches no server: every connection is dropped unanswered. */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /** Calls of this path answer this HTTP status with a plain-text body (an outage); 0 ends it. */
    public void setOutage(String path, int status) {
        if (status == 0) outages.remove(path); else outages.put(path, status);
    }

    //==== HTTP ===================================================================================

    static final class Request {
        String method;
        String scheme;
        String host;
        String path;
        String rawQuery;
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> form = new LinkedHashMap<>();

        String url() {
            return scheme + "://" + host + path + (rawQuery != null ? "?" + rawQuery : "");
        }

        String param(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }
    }

    static final class Response {
        int status = 200;
        String contentType;
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();

        static Response of(int status, String contentType, String body) {
            Response r = new Response();
            r.status = status;
            r.contentType = contentType;
            r.body = body.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Response redirect(String location) {
            Response r = of(302, "text/html; charset=utf-8", "");
            r.headers.put("Location", location);
            return r;
        }
    }

    private void serve(Socket socket) {
        try {
            if (offline) return;
            socket.setSoTimeout(120_000);
            InputStream raw = socket.getInputStream();
            // The CONNECT head is read byte by byte, so no TLS byte is taken into a buffer.
            Map<String, String> head = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            String line = readHead(raw, head);
            if (line == null) return;
            String[] parts = line.split(" ");
            if (parts.length == 3 && "CONNECT".equals(parts[0])) {
                String host = hostOf(parts[1]);
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket tls = (SSLSocket) ca.contextFor(host).getSocketFactory()
                        .createSocket(socket, host, socket.getPort(), true);
                tls.setUseClientMode(false);
                tls.startHandshake();
                exchange(new BufferedInputStream(tls.getInputStream()), tls.getOutputStream(), "https", host, null, null);
            } else {
                exchange(new BufferedInputStream(raw), socket.getOutputStream(), "http", null, line, head);
            }
        } catch (IOException e) {
            // client went away or TLS refused
        } finally {
            close(socket);
        }
    }

    /** Answers requests on one connection until it closes; firstLine/firstHead were read already. */
    private void exchange(InputStream in, OutputStream out, String scheme, String tunnelHost,
            String firstLine, Map<String, String> firstHead) throws IOException {
        String line = firstLine;
        Map<String, String> head = firstHead;
        while (true) {
            if (line == null) {
                head = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                line = readHead(in, head);
                if (line == null) return;
            }
            Request request = parse(line, head, in, scheme, tunnelHost);
            if (offline) return;
            Response response;
            try {
                Integer outage = outages.get(request.path);
                response = (outage != null) ? Response.of(outage, "text/plain; charset=utf-8", "service unavailable")
                        : service.handle(request);
            } catch (RuntimeException e) {
                response = Response.of(500, "text/plain; charset=utf-8", "stand-in error: " + e);
            }
            boolean close = "close".equalsIgnoreCase(head.get("Connection"));
            write(out, request, response, close);
            if (close) return;
            line = null;
        }
    }

    private static Request parse(String line, Map<String, String> head, InputStream in, String scheme,
            String tunnelHost) throws IOException {
        String[] parts = line.split(" ");
        if (parts.length != 3) throw new IOException("bad request line: " + line);
        Request request = new Request();
        request.method = parts[0];
        request.headers.putAll(head);
        request.scheme = scheme;
        String target = parts[1];
        String pathAndQuery = target;
        if (target.startsWith("http://") || target.startsWith("https://")) {
            URI uri = URI.create(target);
            request.scheme = uri.getScheme();
            request.host = uri.getHost();
            pathAndQuery = (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                    + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        } else if (tunnelHost != null) {
            request.host = tunnelHost;
        } else {
            String host = head.getOrDefault("Host", "127.0.0.1");
            request.host = hostOf(host);
        }
        int q = pathAndQuery.indexOf('?');
        request.path = q < 0 ? pathAndQuery : pathAndQuery.substring(0, q);
        request.rawQuery = q < 0 ? null : pathAndQuery.substring(q + 1);
        decodeForm(request.rawQuery, request.query);

        byte[] body = readBody(in, head);
        String type = head.getOrDefault("Content-Type", "");
        if (body.length > 0 && type.startsWith("application/x-www-form-urlencoded")) {
            decodeForm(new String(body, StandardCharsets.UTF_8), request.form);
        }
        return request;
    }

    static void decodeForm(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readBody(InputStream in, Map<String, String> head) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(head.get("Transfer-Encoding"))) {
            while (true) {
                String size = readLine(in);
                if (size == null) break;
                int length = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (length == 0) {
                    while (true) {
                        String trailer = readLine(in);
                        if (trailer == null || trailer.isEmpty()) break;
                    }
                    break;
                }
                body.write(in.readNBytes(length));
                readLine(in);
            }
        } else if (head.containsKey("Content-Length")) {
            body.write(in.readNBytes(Integer.parseInt(head.get("Content-Length").trim())));
        }
        return body.toByteArray();
    }

    /** Reads a request line and its headers; null at the end of the stream. */
    private static String readHead(InputStream in, Map<String, String> head) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) line = readLine(in);
        if (line == null) return null;
        String header;
        while ((header = readLine(in)) != null && !header.isEmpty()) {
            int colon = header.indexOf(':');
            if (colon > 0) head.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
        }
        return line;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') break;
            if (b != '\r') line.write(b);
        }
        if (b == -1 && line.size() == 0) return null;
        return line.toString(StandardCharsets.UTF_8);
    }

    private static void write(OutputStream out, Request request, Response response, boolean close) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(response.status).append(' ').append(reason(response.status)).append("\r\n");
        head.append("Date: ").append(DATE.format(ZonedDateTime.now(ZoneOffset.UTC))).append("\r\n");
        if (response.contentType != null) head.append("Content-Type: ").append(response.contentType).append("\r\n");
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        boolean headRequest = "HEAD".equals(request.method);
        head.append("Content-Length: ").append(headRequest ? 0 : response.body.length).append("\r\n");
        head.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (!headRequest) out.write(response.body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            default: return "Status";
        }
    }

    /** The host of a host[:port] authority, without an IPv6 address's brackets. */
    private static String hostOf(String authority) {
        return authority.replaceFirst(":\\d+$", "").replaceAll("[\\[\\]]", "");
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
