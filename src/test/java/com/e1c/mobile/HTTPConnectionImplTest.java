/*
 * Tests HTTPConnectionImpl against local servers on 127.0.0.1. It covers plain GET and POST,
 * redirects and their limit, Basic and NTLM authentication, timeouts and refused connections, and
 * HTTPS with a pinned server certificate or a client certificate. It also covers requests running
 * in parallel and clearing cookies. Each request gets a response handle from
 * ShadowHTTPConnectionImpl and runs to completion inside sendRequest. Results are read from the
 * engine calls EngineLog records, such as NativeResultStatus, NativeError and
 * NativeChooseClientCertificate, and from the body stored under the request's nativePtr. route
 * answers the shared LocalServer by path, while gate serves a single connection whose second body
 * byte waits on a latch.
 */
package com.e1c.mobile;

import static com.e1c.mobile.LocalServer.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import engine.EngineLog;
import engine.ShadowHTTPConnectionImpl;
import engine.ShadowNativeFileInputStream;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HTTPConnectionImplTest {
    /**
     * Holds 25,000 bytes filled with i * 7 truncated to a byte, so a missing, repeated or
     * reordered chunk of the body changes the comparison.
     */
    private static final byte[] BIG = new byte[25_000];
    /**
     * The server challenge of the NTLM exchange; ntlm both sends it to the client and uses it to
     * check the client's proof.
     */
    private static final byte[] CHALLENGE = { 1, 2, 3, 4, 5, 6, 7, 8 };
    // MD4 of "Password" in UTF-16LE
    private static final byte[] NT_HASH = java.util.HexFormat.of().parseHex("a4f49c406510bdcab6824ee7c30fd852");

    static {
        for (int i = 0; i < BIG.length; i++)
            BIG[i] = (byte) (i * 7);
    }

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        // clearSslCache is called so TLS state from an earlier test isn't carried into this one.
        HTTPConnectionImpl.clearSslCache();
        // After this, EngineLog.last and calls see only this test's engine calls.
        EngineLog.clear();
        server = new LocalServer(null, false, HTTPConnectionImplTest::route);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        // clientCertificateChosenByEngine creates a store and sets App.sActivity, so both are
        // reset here.
        CryptoStore.reset();
        App.sActivity = null;
    }

    /**
     * Any path not listed, such as /ntlm, goes to the NTLM handler.
     */
    private static byte[] route(LocalServer.Request r) throws Exception {
        switch (r.path) {
        case "/data":
            // Echoes the X-Test request header back so the test can check that request headers are
            // sent; header names are looked up here in lower case.
            return reply(200, "X-Echo: " + r.headers.get("x-test") + "\r\n", BIG);
        case "/echo":
            return reply(200, "X-Method: " + r.method + "\r\n", r.body);
        case "/moved":
            // /r2 redirects to /r1, which redirects with the relative Location "echo" to /echo, so
            // reaching /echo from /r2 takes two redirects.
            return reply(302, "Location: /echo\r\n", new byte[0]);
        case "/r2":
            return reply(302, "Location: /r1\r\n", new byte[0]);
        case "/r1":
            return reply(301, "Location: echo\r\n", new byte[0]);
        case "/basic":
            // Answers 200 only for the exact Authorization header that setAuth with user and pw
            // produces; anything else gets 401 with a Basic challenge.
            return "Basic dXNlcjpwdw==".equals(r.headers.get("authorization")) ? reply(200, "", "in".getBytes())
                : reply(401, "WWW-Authenticate: Basic realm=\"t\"\r\n", new byte[0]);
        case "/slow":
            // Sleeps well past the 300 ms timeout set in timeoutAndRefusedConnectionReportCodes.
            Thread.sleep(1500);
            return reply(200, "", new byte[0]);
        default:
            return ntlm(r);
        }
    }

    // NTLM: asks for it, answers a negotiate message with a challenge, checks the NTLMv2 proof
    private static byte[] ntlm(LocalServer.Request r) throws Exception {
        String auth = r.headers.get("authorization");
        // With no Authorization header, message is nine zero bytes, so its type byte is 0 and the
        // bare NTLM challenge at the end is sent; otherwise the text after "NTLM " is
        // Base64-decoded.
        byte[] message = auth == null ? new byte[9] : Base64.getDecoder().decode(auth.substring(5));
        // Byte 8 follows the eight-byte "NTLMSSP\0" signature and holds the message type; type 1
        // (negotiate) is answered with a type 2 challenge.
        if (message[8] == 1) {
            byte[] domain = "DOM".getBytes(StandardCharsets.UTF_16LE);
            ByteBuffer c = ByteBuffer.allocate(48 + 4 + domain.length + 12 + 4).order(ByteOrder.LITTLE_ENDIAN);
            // The challenge holds the signature, type 2, an empty target name field pointing at
            // offset 48, flags, the eight-byte CHALLENGE, eight zero bytes and a target info field
            // at offset 48. From offset 48 come the pair carrying "DOM", a pair with an eight-byte
            // value, and a closing zero int.
            c.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2).putLong(48L << 32).putInt(0x00800201)
                .put(CHALLENGE).putLong(0).putShort((short) 32).putShort((short) 32).putInt(48)
                .putShort((short) 2).putShort((short) domain.length).put(domain)
                .putShort((short) 7).putShort((short) 8).putLong(1234567).putInt(0);
            return reply(401, "WWW-Authenticate: NTLM " + Base64.getEncoder().encodeToString(c.array()) + "\r\n", new byte[0]);
        }
        // Type 3 is the client's answer, carrying its NTLMv2 response, domain and user name.
        if (message[8] == 3) {
            ByteBuffer m = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
            // Offsets 20, 28 and 36 hold the NT response, domain and user fields. The user is
            // upper-cased and the domain appended, so "user" and "DOM" give "USERDOM", the body
            // ntlmHandshake expects.
            byte[] nt = field(m, 20);
            String name = new String(field(m, 36), StandardCharsets.UTF_16LE).toUpperCase()
                + new String(field(m, 28), StandardCharsets.UTF_16LE);
            Mac hmac = Mac.getInstance("HmacMD5");
            hmac.init(new SecretKeySpec(NT_HASH, "HmacMD5"));
            // The first HMAC-MD5, keyed with the NT hash over that name, gives the key for the
            // second HMAC-MD5. The second covers the challenge and the client's blob, which is
            // everything in the NT response after its first 16 bytes.
            hmac.init(new SecretKeySpec(hmac.doFinal(name.getBytes(StandardCharsets.UTF_16LE)), "HmacMD5"));
            hmac.update(CHALLENGE);
            hmac.update(nt, 16, nt.length - 16);
            // The client's proof, the first 16 bytes of the NT response, must equal that HMAC; a
            // mismatch or any other message type gets a fresh 401.
            if (Arrays.equals(hmac.doFinal(), Arrays.copyOf(nt, 16)))
                return reply(200, "", name.getBytes());
        }
        return reply(401, "WWW-Authenticate: NTLM\r\n", new byte[0]);
    }

    /**
     * Reads an NTLM field descriptor at the given offset: a 16-bit length at at, masked so it
     * can't go negative, and a 32-bit data offset at at + 4.
     */
    private static byte[] field(ByteBuffer m, int at) {
        int offset = m.getInt(at + 4);
        return Arrays.copyOfRange(m.array(), offset, offset + (m.getShort(at) & 0xFFFF));
    }

    /**
     * Sends with no client container, no device store, the fourth flag off and no pinned
     * certificates. It returns nativePtr, under which ShadowHTTPConnectionImpl keeps the response
     * body.
     */
    private static long send(HTTPConnectionImpl request) {
        request.sendRequest(null, null, false, false, null, null);
        return request.nativePtr;
    }

    // One connection on 127.0.0.1: answers "a" of a two-byte body, then "b" once released. With tls it also
    // waits for the release before its handshake, which asks for a client certificate.
    private static String gate(SSLContext tls, CountDownLatch reached, CountDownLatch release) throws Exception {
        // Port 0 takes any free port on loopback, with a backlog of 5; the returned URL carries
        // the port chosen.
        ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread serve = new Thread(() -> {
            // In the TLS case, reached is counted down before the handshake and again after "a".
            // With a latch of one the second count does nothing, so the caller wakes while the
            // handshake is still held back.
            try (ServerSocket l = listener; Socket raw = l.accept()) {
                Socket s = raw;
                if (tls != null) {
                    reached.countDown();
                    release.await(5, TimeUnit.SECONDS);
                    // The TLS layer goes over the accepted socket only after release, in server
                    // mode and requiring a client certificate, so the client's handshake and its
                    // certificate choice stay pending until then.
                    SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(raw, "127.0.0.1", raw.getPort(), false);
                    ssl.setUseClientMode(false);
                    ssl.setNeedClientAuth(true);
                    s = ssl;
                }
                // A single read is taken as the whole request; the header promises two body bytes,
                // but only "a" goes out before the wait.
                s.getInputStream().read(new byte[8192]);
                s.getOutputStream().write("HTTP/1.1 200 S\r\nContent-Length: 2\r\n\r\na".getBytes());
                s.getOutputStream().flush();
                reached.countDown();
                release.await(5, TimeUnit.SECONDS);
                s.getOutputStream().write('b');
            } catch (Exception ignored) {
            }
        });
        // Daemon so that a server still blocked after a failed test doesn't keep the JVM alive;
        // exceptions inside it are dropped.
        serve.setDaemon(true);
        serve.start();
        return (tls == null ? "http" : "https") + "://127.0.0.1:" + listener.getLocalPort() + "/";
    }

    private static int status() {
        EngineLog.Call status = EngineLog.last("NativeResultStatus");
        assertNotNull(EngineLog.dump(), status);
        // Takes the status from the latest NativeResultStatus call; if there is none, the test
        // fails with the whole log as the message.
        return (Integer) status.arg(1);
    }

    private static int error() {
        // The error code is the third argument of the latest NativeError call.
        return (Integer) EngineLog.last("NativeError").arg(2);
    }

    @Test
    public void getHandsStatusHeadersAndWholeBodyToEngine() {
        HTTPConnectionImpl request = HTTPConnectionImpl.create(ShadowHTTPConnectionImpl.newResponse(), server.url("/data"), "GET");
        request.addRequestHeader("X-Test", "hello");
        long response = send(request);
        assertEquals(200, status());
        assertTrue(EngineLog.calls("NativeAddResponseHeader").stream().anyMatch(c -> "X-echo: hello".equalsIgnoreCase((String) c.arg(1))));
        // The whole 25,000-byte body has to arrive in order under the response handle.
        assertArrayEquals(BIG, ShadowHTTPConnectionImpl.body(response));
    }

    @Test
    public void postFromEngineFileFollowsRelativeRedirect() throws Exception {
        File file = File.createTempFile("body", ".bin");
        byte[] content = Arrays.copyOf(BIG, 3000);
        Files.write(file.toPath(), content);
        HTTPConnectionImpl request = HTTPConnectionImpl.create(ShadowHTTPConnectionImpl.newResponse(), server.url("/moved"), "POST");
        // One redirect is allowed, and /moved needs exactly one; the echo shows the method stays
        // POST and the 3000-byte file body is sent again to the new location.
        request.setRedirectsNum(1);
        request.setBodyFromFile(ShadowNativeFileInputStream.open(file.getPath()), content.length);
        long response = send(request);
        // The file can be deleted here because sendRequest has already run to completion on this
        // thread.
        file.delete();
        assertEquals(200, status());
        assertArrayEquals(content, ShadowHTTPConnectionImpl.body(response));
        assertTrue(EngineLog.calls("NativeAddResponseHeader").stream().anyMatch(c -> "X-method: POST".equalsIgnoreCase((String) c.arg(1))));
    }

    @Test
    public void redirectLimit() {
        HTTPConnectionImpl request = HTTPConnectionImpl.create(ShadowHTTPConnectionImpl.newResponse(), server.url("/r2"), "PUT");
        request.setRedirectsNum(1);
        request.setBody("hi".getBytes());
        send(request);
        // With one redirect allowed, /r2 to /r1 is followed and the 301 from /r1 goes to the
        // engine as the status. With two, the relative "echo" resolves to /echo and the PUT body
        // "hi" comes back.
        assertEquals("the redirect past the limit reaches the engine", 301, status());
        request = HTTPConnectionImpl.create(ShadowHTTPConnectionImpl.newResponse(), server.url("/r2"), "PUT");
        request.setRedirectsNum(2);
        request.setBody("hi".getBytes());
        long response = send(request);
        assertEquals("the last allowed redirect is followed", 200, status());
        assertEquals("hi", new String(ShadowHTTPConnectionImpl.body(response)));
    }

    @Test
    public void basicAuthAnsweredAndRefused() {
        HTTPConnectionImpl request = HTTPConnectionImpl.create(ShadowHTTPConnectionImpl.newResponse(), server.url("/basic"), "GET");
        request.setAuth(1, 0, "user", "pw");
        long response = send(request);
        assertEquals(200, status());
        // NativeSetEffectiveAuth reports back the first value given to setAuth: 1 here, 0x48 in
        // the NTLM test.
        assertEquals(1, EngineLog.last("NativeSetEffectiveAuth").arg(1));
        assertEquals("in", new String(ShadowHTTPConnectionImpl.body(response)));
        request = HTTPConnectionImpl.create(ShadowHTTPConnectionImpl.newResponse(), server.url("/basic"), "GET");
        request.setAuth(1, 0, "user", "wrong");
        send(request);
        assertEquals(401, status());
        // The refused request reports 401 through NativeResultStatus only, with no NativeError
        // call.
        assertNull("a refusal with no body is no error", EngineLog.last("NativeError"));
    }

    @Test
    public void ntlmHandshake() {
        HTTPConnectionImpl request = HTTPConnectionImpl.create(ShadowHTTPConnectionImpl.newResponse(), server.url("/ntlm"), "GET");
        // The client must send negotiate, answer the challenge and pass the NTLMv2 check with
        // "Password", whose NT hash the server holds.
        request.setAuth(0x48, 0, "user", "Password");
        long response = send(request);
        assertEquals(200, status());
        assertEquals(0x48, EngineLog.last("NativeSetEffectiveAuth").arg(1));
        assertEquals("USERDOM", new String(ShadowHTTPConnectionImpl.body(response)));
    }

    @Test
    public void timeoutAndRefusedConnectionReportCodes() throws Exception {
        HTTPConnectionImpl request = HTTPConnectionImpl.create(ShadowHTTPConnectionImpl.newResponse(), server.url("/slow"), "GET");
        request.setTimeout(300);
        send(request);
        // A 300 ms timeout against the 1500 ms sleep makes the request time out, reported as error
        // 28.
        assertEquals(28, error());
        int port;
        // The socket is closed on leaving the try, so connecting to its port is refused, reported
        // as error 7.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        send(HTTPConnectionImpl.create(ShadowHTTPConnectionImpl.newResponse(), "http://127.0.0.1:" + port + "/", "GET"));
        assertEquals(7, error());
    }

    @Test
    public void httpsWithPinnedCertificateAndUntrustedServer() throws Exception {
        TestCerts cert = TestCerts.make("server");
        try (LocalServer https = new LocalServer(cert.serverContext(null), false, r -> reply(200, "", "secure".getBytes()))) {
            HTTPConnectionImpl request = HTTPConnectionImpl.create(ShadowHTTPConnectionImpl.newResponse(), https.url("/"), "GET");
            request.setTimeout(5000);
            // With the fourth argument true and the server's own certificate in the last argument
            // the request succeeds; with the same flag and no certificates it fails with error 60.
            request.sendRequest(null, null, false, true, null, new byte[][] { cert.cert.getEncoded() });
            assertEquals(200, status());
            assertEquals("secure", new String(ShadowHTTPConnectionImpl.body(request.nativePtr)));
            request = HTTPConnectionImpl.create(ShadowHTTPConnectionImpl.newResponse(), https.url("/"), "GET");
            request.sendRequest(null, null, false, true, null, null);
            assertEquals(60, error());
        }
    }

    @Test
    public void clientCertificateChosenByEngine() throws Exception {
        TestCerts client = TestCerts.make("client");
        TestCerts cert = TestCerts.make("server");
        try (LocalServer https = new LocalServer(cert.serverContext(client.cert), true,
                r -> reply(200, "", ((java.security.cert.X509Certificate) r.peer[0]).getSubjectX500Principal().getName().getBytes()))) {
            HTTPConnectionImpl request = HTTPConnectionImpl.create(ShadowHTTPConnectionImpl.newResponse(), https.url("/"), "GET");
            request.setTimeout(5000);
            request.sendRequest(client.pfx("pw"), "pw", false, false, null, null);
            assertEquals(200, status());
            assertEquals("CN=client", new String(ShadowHTTPConnectionImpl.body(request.nativePtr)));
            // The engine is asked to choose among the certificates found in the container, and the
            // client's certificate is first in that offer.
            byte[][] offered = (byte[][]) EngineLog.last("NativeChooseClientCertificate").arg(1);
            assertArrayEquals(client.cert.getEncoded(), offered[0]);

            // The device store is built with an activity set, as the store tests do; tearDown
            // clears the activity and resets the store.
            App.sActivity = Robolectric.buildActivity(App.class).get();
            CryptoStore store = CryptoStore.create("p", "pw");
            store.importCertificate(cert.cert.getEncoded());
            store.importCryptoKeysContainer(client.pfx("pw"), "pw", new char[0]);
            request = HTTPConnectionImpl.create(ShadowHTTPConnectionImpl.newResponse(), https.url("/"), "GET");
            // With the third argument true the client certificate comes from the device store
            // instead of a container, and the server sees the same subject.
            request.sendRequest(null, null, true, false, null, null);
            assertEquals("from the device store", "CN=client", new String(ShadowHTTPConnectionImpl.body(request.nativePtr)));
        }
    }

    @Test
    public void concurrentRequests() throws Exception {
        CountDownLatch reached = new CountDownLatch(1), release = new CountDownLatch(1);
        HTTPConnectionImpl slow = HTTPConnectionImpl.create(ShadowHTTPConnectionImpl.newResponse(), gate(null, reached, release), "GET");
        Thread background = new Thread(() -> send(slow));
        background.start();
        assertTrue(reached.await(5, TimeUnit.SECONDS));
        // Polls up to 500 times at 10 ms, about five seconds, until "a" has been handed to the
        // engine, so the slow request is mid-body before the second one starts.
        for (int i = 0; i < 500 && EngineLog.last("NativeWriteResult") == null; i++)
            Thread.sleep(10);
        // This request completes while the slow one is still waiting for "b", so at this point the
        // slow body holds only "a".
        send(HTTPConnectionImpl.create(ShadowHTTPConnectionImpl.newResponse(), server.url("/echo"), "GET"));
        assertEquals("a slow download holds up no other request", "a", new String(ShadowHTTPConnectionImpl.body(slow.nativePtr)));
        release.countDown();
        background.join();
        assertEquals("ab", new String(ShadowHTTPConnectionImpl.body(slow.nativePtr)));

        TestCerts client = TestCerts.make("client");
        TestCerts cert = TestCerts.make("server");
        byte[] pfx = client.pfx("pw");
        CountDownLatch handshake = new CountDownLatch(1), go = new CountDownLatch(1);
        HTTPConnectionImpl first = HTTPConnectionImpl.create(ShadowHTTPConnectionImpl.newResponse(), gate(cert.serverContext(client.cert), handshake, go), "GET");
        // The first request blocks before its handshake, and a second HTTPS request with the same
        // container finishes in the meantime; only then is the first released.
        background = new Thread(() -> first.sendRequest(pfx, "pw", false, false, null, null));
        background.start();
        assertTrue(handshake.await(5, TimeUnit.SECONDS));
        try (LocalServer https = new LocalServer(cert.serverContext(client.cert), true, r -> reply(200, "", new byte[0]))) {
            HTTPConnectionImpl.create(ShadowHTTPConnectionImpl.newResponse(), https.url("/"), "GET").sendRequest(pfx, "pw", false, false, null, null);
        }
        go.countDown();
        background.join();
        // The choice call must carry the first request's nativePtr as argument 0, even though
        // another request finished its handshake in between.
        assertTrue("the choice is asked for the request that makes it",
            EngineLog.calls("NativeChooseClientCertificate").stream().anyMatch(c -> c.arg(0).equals(first.nativePtr)));
    }

    @Test
    public void clearCookies() {
        // clearCookies must remove a cookie set through the WebView CookieManager.
        CookieManager.getInstance().setCookie("http://127.0.0.1/", "a=1");
        HTTPConnectionImpl.clearCookies();
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1/"));
    }
}
