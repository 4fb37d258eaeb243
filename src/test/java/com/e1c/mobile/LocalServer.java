/*
 * Serves test HTTP or HTTPS requests on a free loopback port. The constructor binds the socket and
 * starts a daemon accept thread, which passes every accepted connection to its own daemon thread
 * running serve. serve parses one request into a Request, gives it to the Handler, writes back
 * whatever bytes the handler returns (usually built with reply), then closes the connection. close
 * ends the accept loop, because the blocked accept then throws.
 */
package com.e1c.mobile;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/** An HTTP (or, with an SSLContext, HTTPS) server on 127.0.0.1: one request per connection. */
final class LocalServer implements Closeable {
    /**
     * One parsed request. Header names are lowercased so lookups ignore case, and peer is set only
     * when the server demands client certificates.
     */
    static final class Request {
        String method;
        String path;
        final Map<String, String> headers = new HashMap<>();
        byte[] body;
        Certificate[] peer;
    }

    interface Handler {
        byte[] handle(Request request) throws Exception;
    }

    private final ServerSocket socket;

    /**
     * Port 0 lets the system pick a free port, which url reads back; the backlog is 50.
     * needClientAuth needs a non-null tls, since the cast below fails on a plain ServerSocket.
     */
    LocalServer(SSLContext tls, boolean needClientAuth, Handler handler) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        socket = tls == null ? new ServerSocket(0, 50, local) : tls.getServerSocketFactory().createServerSocket(0, 50, local);
        if (needClientAuth)
            ((SSLServerSocket) socket).setNeedClientAuth(true);
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    Thread serve = new Thread(() -> serve(client, handler));
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    String url(String path) {
        return (socket instanceof SSLServerSocket ? "https" : "http") + "://127.0.0.1:" + socket.getLocalPort() + path;
    }

    /**
     * headers must be empty or end each line with CRLF. Example: reply(200, "", three bytes)
     * yields "HTTP/1.1 200 S\r\nContent-Length: 3\r\nConnection: close\r\n\r\n" followed by the
     * three bytes; the reason phrase is always S.
     */
    static byte[] reply(int status, String headers, byte[] body) {
        String head = "HTTP/1.1 " + status + " S\r\n" + headers + "Content-Length: " + body.length
            + "\r\nConnection: close\r\n\r\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(head.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(body);
        return out.toByteArray();
    }

    private static void serve(Socket client, Handler handler) {
        // Any failure, from a request line without a space to a handler exception, is swallowed
        // and the socket is closed without a reply.
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            Request request = new Request();
            String[] line = readLine(in).split(" ");
            request.method = line[0];
            request.path = line[1];
            for (String header; !(header = readLine(in)).isEmpty(); ) {
                int colon = header.indexOf(':');
                request.headers.put(header.substring(0, colon).toLowerCase(), header.substring(colon + 1).trim());
            }
            // Without content-length the body is empty; readNBytes returns fewer bytes if the
            // client closes first.
            request.body = in.readNBytes(Integer.parseInt(request.headers.getOrDefault("content-length", "0")));
            if (s instanceof SSLSocket && ((SSLSocket) s).getNeedClientAuth())
                request.peer = ((SSLSocket) s).getSession().getPeerCertificates();
            s.getOutputStream().write(handler.handle(request));
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads one byte at a time so nothing past the headers is consumed before the body read. Each
     * byte becomes one char, CR is dropped, and end of stream before LF throws.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0)
                throw new IOException("closed");
            if (c != '\r')
                line.append((char) c);
        }
        return line.toString();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
