/*
 * Checks SimpleSSLSocket against a local TLS echo server whose self-signed certificate names only
 * 127.0.0.1. Each test sets up a fresh CryptoStore and listener, and tearDown closes the listener,
 * which also ends the server thread.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleSSLSocketTest {
    private TestCerts server;
    private SSLServerSocket listener;

    @Before
    public void setUp() throws Exception {
        // The Android key store provider must be installed before CryptoStore is reset or used.
        AndroidKeyStoreProvider.install();
        App.sActivity = Robolectric.buildActivity(App.class).get();
        CryptoStore.reset();
        server = TestCerts.make("Peer");
        // Port 0 picks a free port, bound to loopback only. The null passed to serverContext means
        // the server trusts no client certificate.
        listener = (SSLServerSocket) server.serverContext(null).getServerSocketFactory()
            .createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread peer = new Thread(() -> {
            while (true) {
                // Serves one exchange per connection: it reads up to 4 bytes and writes them back
                // upper-cased.
                try (Socket s = listener.accept()) {
                    InputStream in = s.getInputStream();
                    byte[] buffer = new byte[4];
                    int n = in.readNBytes(buffer, 0, 4);
                    s.getOutputStream().write(new String(buffer, 0, n).toUpperCase().getBytes());
                } catch (Exception e) {
                    // accept throws once tearDown closes the listener, which ends the loop; other
                    // failures just wait for the next client.
                    if (listener.isClosed())
                        return;
                }
            }
        });
        // A daemon thread cannot keep the JVM alive after the tests.
        peer.setDaemon(true);
        peer.start();
    }

    @After
    public void tearDown() throws Exception {
        listener.close();
        CryptoStore.reset();
        App.sActivity = null;
    }

    @Test
    public void sendsAndReadsOverTls() throws Exception {
        // Importing the server's certificate is what lets the client accept the handshake.
        CryptoStore.create("p", "pw").importCertificate(server.cert.getEncoded());
        SimpleSSLSocket socket = new SimpleSSLSocket();
        assertTrue(socket.Connect("127.0.0.1", listener.getLocalPort()));
        assertEquals(4, socket.SendBytes("ping".getBytes(), 4));
        byte[] reply = new byte[16];
        // The buffer holds 16 bytes, but the server answers only 4.
        assertEquals(4, socket.ReadBytes(reply, 16));
        assertEquals("PING", new String(reply, 0, 4));
        socket.Disconnect();
    }

    @Test
    public void untrustedPeerRefused() throws Exception {
        // Without the imported certificate, the connection must fail and the socket must stay
        // unwritable.
        CryptoStore.create("p", "pw");
        SimpleSSLSocket socket = new SimpleSSLSocket();
        assertFalse(socket.Connect("127.0.0.1", listener.getLocalPort()));
        assertFalse(socket.isWritable());
        CryptoStore.create("p", "pw").importCertificate(server.cert.getEncoded());
        // Even after import, "localhost" fails because the certificate names only the address
        // 127.0.0.1.
        assertFalse("a certificate for another host", new SimpleSSLSocket().Connect("localhost", listener.getLocalPort()));
    }
}
