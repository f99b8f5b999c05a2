/*
 * Stand-in (not the real server): a minimal HTTP/1.1 listener for the XSI and stats stand-ins,
 * plain or TLS. One thread a connection, one request a connection ("Connection: close"), except
 * that a handler may keep the socket (the XSI-Events channel streams on it).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * In this stub each connection carries exactly one request, and every response ends with
 * "Connection: close". HTTP/1.1 connections are persistent by default, so a client that expects to
 * reuse them must reconnect for each request.
 */
final class Http {
    interface Handler {
        /** Returns the response, or null when the handler has taken the socket over. */
        Response handle(Request request) throws IOException;
    }

    static final class Request {
        String method, path, query = "", body = "";
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Socket socket;

        /** The query's parameters, URL-decoded. */
        Map<String, String> params() {
            Map<String, String> params = new LinkedHashMap<>();
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            return params;
        }

        /** The Basic credentials as {user, password}, or null. */
        String[] basicAuth() {
            String auth = headers.get("Authorization");
            if (auth == null || !auth.startsWith("Basic ")) return null;
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : "?" + query);
        }
    }

    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        /** Where a redirect sends the client, or null. */
        String location;

        Response(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        }

        static Response xml(int status, String xml) {
            return new Response(status, "application/xml; charset=UTF-8", xml);
        }

        static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=UTF-8", text);
        }

        static Response redirect(String location) {
            Response response = text(302, "");
            response.location = location;
            return response;
        }
    }

    static String decode(String s) {
        try {
            // This stub turns "+" into "%2B" before decoding, so a plus sign stays a literal plus.
            // URLDecoder on its own decodes "+" as a space.
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            // In this stub any status not listed here gets the reason phrase "Error", so 500 is
            // sent as "500 Error" rather than the standard "Internal Server Error".
            default: return "Error";
        }
    }

    private final ServerSocket serverSocket;
    private final Handler handler;

    /** Listens on address:port; with a keystore file the listener speaks TLS. */
    Http(String address, int port, String keystore, Handler handler) throws Exception {
        this.handler = handler;
        InetAddress bind = InetAddress.getByName(address);
        if (keystore == null) {
            serverSocket = new ServerSocket(port, 50, bind);
        } else {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                keyStore.load(in, StandIn.KEYSTORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, StandIn.KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            serverSocket = context.getServerSocketFactory().createServerSocket(port, 50, bind);
        }
        serverSocket.setReuseAddress(true);
        Thread acceptor = new Thread(this::accept, "standin-accept-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "standin-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            Request request = new Request();
            request.socket = socket;
            String line = readLine(in);
            if (line == null) {
                socket.close();
                return;
            }
            String[] parts = line.split(" ");
            request.method = parts[0];
            String target = parts.length > 1 ? parts[1] : "/";
            int q = target.indexOf('?');
            request.path = (q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/");
            request.query = q < 0 ? "" : target.substring(q + 1);
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) request.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            // In this stub only a Content-Length body is read. A request sent with chunked
            // transfer encoding and no Content-Length reaches the handler with an empty body.
            int length = Integer.parseInt(request.headers.getOrDefault("Content-Length", "0"));
            byte[] body = in.readNBytes(length);
            request.body = new String(body, StandardCharsets.UTF_8);
            Response response;
            try {
                response = handler.handle(request);
            } catch (RuntimeException e) {
                e.printStackTrace();
                response = Response.text(500, String.valueOf(e));
            }
            if (response == null) return; // the handler keeps the socket
            OutputStream out = socket.getOutputStream();
            String head = "HTTP/1.1 " + response.status + " " + reason(response.status) + "\r\n"
                    + (response.location == null ? "" : "Location: " + response.location + "\r\n")
                    + "Content-Type: " + response.contentType + "\r\n"
                    + "Content-Length: " + response.body.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(response.body);
            out.flush();
            socket.close();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') break;
            if (c != '\r') line.write(c);
        }
        if (c == -1 && line.size() == 0) return null;
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
