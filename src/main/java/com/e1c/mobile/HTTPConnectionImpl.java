/*
 * Runs one HTTP or HTTPS request for a native response object, whose handle is kept in nativePtr,
 * and reports the status, headers, body chunks and errors back through static native callbacks.
 * Callers build an instance with create, configure it through the @Keep setters (body, headers,
 * timeout, redirects, credentials) and then call sendRequest. sendRequest repeats a cycle: apply
 * settings, add the Authorization header, set up TLS, write the body, and then either retry an I/O
 * failure, answer a 401 challenge, follow a redirect, or deliver the response. Each repeat goes
 * through reopen, which replaces the HttpURLConnection, so settings and the body are applied again
 * on every pass. TLS socket factories are cached in a static map shared by all instances, and NTLM
 * messages are packed by hand with little-endian helpers.
 */
package com.e1c.mobile;

import android.os.Build;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.annotation.Keep;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * An instance serves a single request: sendRequest ends by disconnecting, which nulls connection,
 * so a second call on the same instance returns at once.
 */
public class HTTPConnectionImpl
{
    /**
     * Guards the shared buffer, which the body upload, the response read and the drain in reopen
     * all fill.
     */
    public final Object lock = new Object();
    /**
     * Scratch space for every stream copy in this instance, so each read moves at most 10000 bytes
     * at a time.
     */
    public final byte[] buffer = new byte[10000];
    /**
     * Accepts every host name; createSslConfig installs it only when both validateServer and
     * useDefaultKS are false.
     */
    public static final HostnameVerifier allowAllHostnames = new HostnameVerifier()
    {
        @Override
        public boolean verify(String hostname, SSLSession sslSession)
        {
            return true;
        }
    };
    /**
     * Static and shared across all instances and threads; maps the string built in getSslConfig to
     * an SslConfig, and entries unused for 30 minutes are dropped on the next lookup.
     */
    public static final Map sslConfigCache = new ConcurrentHashMap();

    /**
     * Opaque handle passed as the first argument of every instance callback; Java never interprets
     * it.
     */
    public final long nativePtr;

    /**
     * Replaced on each reopen and null after disconnect or a failed open, which is why the body
     * setters and sendRequest check it first.
     */
    public HttpURLConnection connection;
    public String method;
    /**
     * Flat list of alternating key and value, so an even index always holds a key and the next
     * index its value.
     */
    public final List requestHeaders = new ArrayList(10);
    public InputStream requestBody;
    /**
     * Zero disables redirect handling, a positive value is decremented per redirect, and a
     * negative value is never decremented, so it allows any number.
     */
    public int maxRedirects;
    /**
     * Milliseconds for both connect and read; zero or less is replaced by 1,000,000 in
     * applyConnectionSettings.
     */
    public int timeout;
    /**
     * Bit mask of schemes the caller allows; handleAuthChallenge tests it with 0x84, 0x48 and 1.
     */
    public int authFlags;
    /**
     * Zero until a scheme is chosen, 1 for Basic, otherwise the masked bits of authFlags;
     * addAuthHeader reads it on every pass.
     */
    public int authType;
    public String username;
    public String password;

    /**
     * Each instance callback takes the native handle first; NativeCalcMD4 instead fills a
     * caller-supplied 16-byte result array.
     */
    public static native void NativeResultStatus(long response, int state);
    public static native void NativeError(long response, String error, int state);
    public static native void NativeAddResponseHeader(long response, String header);
    public static native boolean NativeWriteResult(long response, byte[] buffer, int length);
    public static native void NativeSetEffectiveAuth(long response, int authType);
    public static native int NativeChooseClientCertificate(long response, byte[][] issuers);
    public static native void NativeCalcMD4(byte[] input, byte[] result);

    @Keep
    public static HTTPConnectionImpl create(long response, String url, String method)
    {
        return new HTTPConnectionImpl(response, url, method);
    }

    /**
     * If openConnection fails, for example on a malformed URL or a non-HTTP scheme whose
     * connection cannot be cast, the error goes to native code and connection stays null, so later
     * setters and sendRequest do nothing.
     */
    public HTTPConnectionImpl(long response, String url, String method)
    {
        Utils.logDebug("HTTPConnectionImpl( " + url + ", " + method + " )");
        nativePtr = response;
        try
        {
            this.method = method;
            openConnection(url);
        }
        catch (Exception ex)
        {
            onError(ex);
        }
    }

    /**
     * Passes the numeric HTTP status to native code before any headers or body are sent.
     */
    public final void onStatus(int status)
    {
        Utils.logDebug(this + ".onStatus( " + status + " )");
        NativeResultStatus(nativePtr, status);
    }

    public final void onAddResponseHeader(String header)
    {
        NativeAddResponseHeader(nativePtr, header);
    }

    /**
     * Picks the message from localized message, then message, then toString, so native code never
     * receives a null string.
     */
    public final void onError(Exception ex)
    {
        Utils.logInfo(this + ".onError( " + ex + " )");
        String error = ex.getLocalizedMessage();
        if (error == null)
            error = ex.getMessage();
        if (error == null)
            error = ex.toString();
        // Maps the exception type to a state code: interrupted I/O, which includes
        // SocketTimeoutException as its subclass, gives 28; a refused connection or unknown host
        // gives 7; an unverified peer or failed handshake gives 60; anything else gives 90.
        NativeError(nativePtr, error, ex instanceof InterruptedIOException ? 28 : (ex instanceof ConnectException || ex instanceof UnknownHostException ? 7 : (ex instanceof SSLPeerUnverifiedException || ex instanceof SSLHandshakeException ? 60 : 90)));
    }

    /**
     * Safe to call repeatedly; the second call finds connection null and does nothing.
     */
    public final void disconnect()
    {
        if (connection != null)
        {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * Clears every cookie held by the WebView CookieManager; failures inside the removal are
     * swallowed, so the call never reports an error.
     */
    @Keep
    public static void clearCookies()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            try
            {
                CookieManager cookieManager = CookieManager.getInstance();
                // The callback ignores its result, and flush then writes the cleared store to
                // disk.
                cookieManager.removeAllCookies(result -> { });
                cookieManager.flush();

            }
            catch (Throwable ex)
            {
                // do nothing
            }
        }
        else
        {
            // On older platforms the removal is bracketed by a CookieSyncManager tied to
            // App.sActivity, and the final sync pushes the change to storage.
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(App.sActivity);
            cookieSyncManager.startSync();
            try
            {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
            }
            catch (Throwable ex)
            {
                // do nothing
            }
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }

    /**
     * Automatic redirects are turned off so handleRedirect can count them against maxRedirects,
     * and caching is off so each attempt reaches the server.
     */
    public void openConnection(String url) throws IOException
    {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDefaultUseCaches(false);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setDoInput(true);
    }

    /**
     * Bodies of 1024 bytes or more stream with a fixed Content-Length; smaller ones, say 500
     * bytes, stay in HttpURLConnection's default buffered mode.
     */
    public final void setFixedLength(long size)
    {
        if (size >= 1024)
            connection.setFixedLengthStreamingMode(size);
    }

    @Keep
    public void setRedirectsNum(int redirectsNum)
    {
        maxRedirects = redirectsNum;
    }

    /**
     * Appends rather than replaces, so adding the same key twice sends both values.
     */
    @Keep
    public void addRequestHeader(String key, String value)
    {
        requestHeaders.add(key);
        requestHeaders.add(value);
    }

    /**
     * Stores credentials only; they are not used until addAuthHeader or handleAuthChallenge run
     * inside sendRequest.
     */
    @Keep
    public void setAuth(int flags, int type, String user, String password)
    {
        authFlags = flags;
        authType = type;
        username = user;
        this.password = password;
    }

    /**
     * Ignored when there is no connection or no data; wrapping the array in a ByteArrayInputStream
     * lets reopen rewind it with reset.
     */
    @Keep
    public void setBody(byte[] data)
    {
        if (connection != null && data != null)
        {
            requestBody = new ByteArrayInputStream(data);
            connection.setDoOutput(true);
            setFixedLength(data.length);
        }
    }

    /**
     * The caller gives the size here, while reopen later uses the stream's available() after reset
     * to size a resent body.
     */
    @Keep
    public void setBodyFromFile(NativeFileInputStream stream, long size)
    {
        if (connection != null)
        {
            requestBody = stream;
            connection.setDoOutput(true);
            setFixedLength(size);
        }
    }

    @Keep
    public void setTimeout(int time)
    {
        timeout = time;
    }

    /**
     * Holds a ready socket factory and an optional host name verifier; one instance can be shared
     * by every request whose inputs hash to the same cache key.
     */
    public static class SslConfig
    {
        /**
         * Per-thread handle of the request currently using this shared config; zero means none,
         * and sendRequest sets and clears it around each request.
         */
        public final ThreadLocal<Long> nativePtr = ThreadLocal.withInitial(() -> 0L);
        public SSLSocketFactory socketFactory;
        public HostnameVerifier hostnameVerifier;
        /**
         * Timestamp in milliseconds, refreshed by each getSslConfig hit and compared against the
         * 30-minute window there.
         */
        public long lastUsed;

        /**
         * Routes the issuer list to the native object of whichever request is using the config on
         * the calling thread.
         */
        public int chooseClientCertificate(byte[][] issuers)
        {
            return NativeChooseClientCertificate(nativePtr.get(), issuers);
        }
    }

    /**
     * MD5 over the given inputs in fixed order, null arrays and strings skipped, returned as
     * Base64; used only to build cache keys.
     */
    public static String computeCacheKey(byte[] privateKey,
        String pfxPassword,
        boolean useDefaultKS,
        boolean validateServer,
        byte[][] acceptedCAs)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            if (privateKey != null)
                md.update(privateKey);
            if (pfxPassword != null)
                md.update(pfxPassword.getBytes(StandardCharsets.UTF_8));
            // Each boolean adds one byte, so true and false settings give different digests even
            // when no other input is present.
            md.update((byte)(useDefaultKS ? 1 : 0));
            md.update((byte)(validateServer ? 1 : 0));
            if (acceptedCAs != null)
            {
                for (byte[] cert : acceptedCAs)
                {
                    if (cert != null)
                        md.update(cert);
                }
            }
            byte[] hash = md.digest();
            // A 16-byte MD5 digest encodes to 24 Base64 characters with padding, so every key part
            // has the same length.
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Builds a TLS context from a client key manager and a custom trust manager; checked
     * exceptions are rethrown unchanged through sneakyThrow.
     */
    public final SslConfig createSslConfig(byte[] privateKey, String pfxPassword, boolean useDefaultKS,
        boolean validateServer, byte[][] acceptedCAs, byte[][] trustStore)
    {
        try
        {
            SslConfig sslConfig = new SslConfig();
            // Supplying accepted CAs forces validation on, which also prevents the accept-all
            // verifier from being installed below.
            if (acceptedCAs != null)
                validateServer = true;

            // Otherwise hostnameVerifier stays null and configureSsl leaves the connection's
            // default verifier in place.
            if (!validateServer && !useDefaultKS)
                sslConfig.hostnameVerifier = allowAllHostnames;

            SSLContext sslContext = SSLContext.getInstance("TLS");

            // The key manager receives sslConfig itself, which exposes the per-thread handle
            // through chooseClientCertificate.
            ClientKeyManager clientKeyManager = new ClientKeyManager(privateKey, pfxPassword, useDefaultKS, sslConfig);

            KeyManager[] keyManagers = new KeyManager[] { clientKeyManager };
            TrustManager[] trustManagers = new TrustManager[] { new CustomTrustManager(trustStore,
                acceptedCAs, validateServer, clientKeyManager.getKeyStore()) };

            // A null SecureRandom makes the context use its default source.
            sslContext.init(keyManagers, trustManagers, null);

            sslConfig.socketFactory = sslContext.getSocketFactory();
            return sslConfig;
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    public static void clearSslCache()
    {
        sslConfigCache.clear();
    }

    /**
     * Returns a cached or newly built config, stamps it as used now, and evicts stale entries on
     * the same pass.
     */
    public final SslConfig getSslConfig(byte[] privateKey, String pfxPassword, boolean useDefaultKS,
        boolean validateServer, byte[][] acceptedCAs, byte[][] trustStore)
    {
        // The key joins the hash of the client-side inputs with a second hash of the trust store
        // alone, giving 48 characters.
        String key = computeCacheKey(privateKey, pfxPassword, useDefaultKS, validateServer,
            acceptedCAs) + computeCacheKey(null, null, false, false, trustStore);
        assert key != null;
        SslConfig sslConfig = (SslConfig)sslConfigCache.get(key);
        // Two threads missing the same key at once each build a config, and the later put replaces
        // the earlier entry.
        if (sslConfig == null)
        {
            sslConfig = createSslConfig(privateKey, pfxPassword, useDefaultKS, validateServer,
                acceptedCAs, trustStore);
            sslConfigCache.put(key, sslConfig);
        }
        long currentTime = System.currentTimeMillis();
        sslConfig.lastUsed = currentTime;
        // ConcurrentHashMap iterators allow removal during iteration; the entry just stamped is
        // never removed in this pass.
        for (Iterator it = sslConfigCache.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry pair = (Map.Entry) it.next();
            long lastUsed = ((SslConfig) pair.getValue()).lastUsed;
            // 1000 * 60 * 30 = 1,800,000 ms, that is 30 minutes.
            long CACHE_TIME = 1000 * 60 * 30;
            if (currentTime - lastUsed > CACHE_TIME)
                it.remove();
        }
        return sslConfig;
    }

    /**
     * Returns null for plain HTTP, so sendRequest then skips setting the thread-local handle.
     */
    public final SslConfig configureSsl(byte[] key, String pfxPassword, boolean useDefaultKS,
        boolean validateServer, byte[][] acceptedCAs, byte[][] trustStore)
    {
        SslConfig sslConfig = null;
        if (connection instanceof HttpsURLConnection)
        {
            sslConfig = getSslConfig(key, pfxPassword, useDefaultKS, validateServer, acceptedCAs, trustStore);
            HttpsURLConnection httpsConn = ((HttpsURLConnection)connection);
            if (sslConfig.hostnameVerifier != null)
                httpsConn.setHostnameVerifier(sslConfig.hostnameVerifier);
            httpsConn.setSSLSocketFactory(sslConfig.socketFactory);
        }
        return sslConfig;
    }

    /**
     * Must run on every pass of sendRequest, because each reopen creates a new connection without
     * the method, timeouts or headers.
     */
    public final void applyConnectionSettings()
    {
        try
        {
            connection.setRequestMethod(method);
            // 1,000,000 ms is about 16.7 minutes and stands in for an unset timeout.
            connection.setConnectTimeout(timeout > 0 ? timeout : 1000000);
            connection.setReadTimeout(timeout > 0 ? timeout : 1000000);
            if (requestHeaders.size() > 0)
            {
                // Steps by two through the key, value list built by addRequestHeader.
                for (int i = 0; i < requestHeaders.size(); i += 2)
                {
                    String key = (String)requestHeaders.get(i);
                    String value = (String)requestHeaders.get(i + 1);
                    connection.addRequestProperty(key, value);
                }
            }
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * getOutputStream starts the connection; the body is read to its end here, and reopen rewinds
     * it before the next pass.
     */
    public final void writeRequestBody()
    {
        try
        {
            // getDoOutput is true only after a body setter or reopen saw a body, so requests
            // without one skip this.
            if (requestBody != null && connection.getDoOutput())
            {
                try (OutputStream output = connection.getOutputStream())
                {
                    // Holding lock keeps the shared buffer from being used by another copy loop on
                    // this instance at the same time.
                    synchronized (lock)
                    {
                        int read;
                        while ((read = requestBody.read(buffer)) != -1)
                            output.write(buffer, 0, read);
                        output.flush();
                    }
                }
            }
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns true after opening a connection to the new location, so the caller restarts its
     * cycle; returns false when redirects are off, the status is not 301 or 302, or Location is
     * empty.
     */
    public final boolean handleRedirect()
    {
        try
        {
            if (maxRedirects != 0)
            {
                int statusCode = connection.getResponseCode();
                // Only 301 and 302 are followed; other 3xx codes reach native code as ordinary
                // responses.
                if (statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_MOVED_TEMP)
                {
                    String location = connection.getHeaderField("Location");
                    if (location != null && location.length() > 0)
                    {
                        // Resolving against the current URL makes a relative Location such as
                        // "/login" keep the current scheme and host.
                        followRedirect(new URL(connection.getURL(), location).toString());
                        // With maxRedirects 2, two redirects are followed and the third 301 or 302
                        // is delivered as the response.
                        if (maxRedirects > 0)
                            maxRedirects--;
                        return true;
                    }
                }
            }
            return false;
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Calling getResponseCode sends the request and waits for the reply, so this is where most
     * network errors surface.
     */
    public final boolean shouldRetry(int attemptsCount)
    {
        try
        {
            // Refused connections and timeouts fail at once, while other I/O errors, including
            // unknown hosts and TLS handshake failures, are retried.
            try
            {
                connection.getResponseCode();
            }
            catch (ConnectException e)
            {
                throw e;
            }
            catch (SocketTimeoutException e)
            {
                throw e;
            }
            catch (IOException e)
            {
                // Attempts 0, 1 and 2 return true, so at most four sends happen before the fourth
                // error is rethrown.
                if (attemptsCount == 3)
                    throw e;
                return true;
            }
            return false;
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * state[0] tracks the exchange: null before any challenge, this instance once Basic was tried,
     * or the parsed NtlmChallenge; returns true when the caller should loop again.
     */
    public final boolean handleAuthChallenge(Object[] state)
    {
        try
        {
            if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && authFlags != 0)
            {
                boolean sendBasic = false;

                // The scheme is chosen only once per request; a type preset through setAuth skips
                // header inspection, and sendBasic then stays false.
                if (authType == 0)
                {
                    Map headers = connection.getHeaderFields();
                    List auth = (List) headers.get("WWW-Authenticate");
                    // Marks that a scheme is being chosen on this pass, which the later branches
                    // use as "first challenge seen".
                    sendBasic = true;
                    if (auth != null)
                    {
                        for (Object a : auth)
                        {
                            String scheme = (String)a;
                            int spaceIndex = scheme.indexOf(' ');
                            if (spaceIndex >= 0)
                                scheme = scheme.substring(0, spaceIndex);

                            // The first header whose scheme is allowed wins; within one header,
                            // Negotiate is tested before NTLM and NTLM before Basic.
                            if (scheme.equals("Negotiate") && (authFlags & 0x84) != 0)
                            {
                                authType = authFlags & 0x84;
                                NativeSetEffectiveAuth(nativePtr, authType);
                                break;
                            }

                            if (scheme.equals("NTLM") && (authFlags & 0x48) != 0)
                            {
                                authType = authFlags & 0x48;
                                NativeSetEffectiveAuth(nativePtr, authType);
                                break;
                            }

                            if (scheme.equals("Basic") && (authFlags & 1) != 0)
                            {
                                authType = 1;
                                NativeSetEffectiveAuth(nativePtr, authType);
                                break;
                            }
                        }
                    }
                }

                // Without a non-empty user name the 401 is delivered as the final response.
                if (authType != 0 && username != null && !username.isEmpty())
                {
                    if (authType == 1)
                    {
                        if (sendBasic)
                        {
                            // Basic gets exactly one resend with credentials; a second 401 finds
                            // state[0] set and the response is delivered.
                            if (state[0] == null)
                            {
                                resend(true);
                                state[0] = this;
                                return true;
                            }
                        }

                        // Reached when Basic was already in use, so the 401 is returned to native
                        // code instead of looping.
                        state[0] = this;
                    }
                    else
                    {
                        boolean sentNegotiate = false;
                        // On the pass that chose the scheme, the resend lets addAuthHeader send
                        // the first NTLM message, since state[0] is still null.
                        if (sendBasic)
                        {
                            resend(true);
                            return true;
                        }
                        else
                        {
                            // Later passes take the first challenge header containing a space and
                            // treat the text after it as the Base64 server message.
                            Map headers = connection.getHeaderFields();
                            List auth = (List)headers.get("WWW-Authenticate");
                            if (auth != null)
                            {
                                for (Object a : auth)
                                {
                                    String header = (String)a;
                                    int spaceIndex = header.indexOf(' ');
                                    if (spaceIndex != -1)
                                    {
                                        // Parsing failures throw IOException, which ends
                                        // sendRequest through onError.
                                        state[0] = new NtlmChallenge(Base64.decode(header.substring(spaceIndex + 1), Base64.DEFAULT));
                                        sentNegotiate = true;
                                        resend(true);
                                        return true;
                                    }
                                }
                            }
                        }
                        // Always false here, because every path that sets the flag returns true
                        // first.
                        return sentNegotiate;
                    }
                }
            }
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
        return false;
    }

    public final void addResponseHeaders()
    {
        // Sends each value as its own "key: value" line, so a header with two values produces two
        // lines.
        Map respHeaders = connection.getHeaderFields();
        if (respHeaders.size() > 0)
        {
            Set keys = respHeaders.keySet();
            for (Object k : keys)
            {
                String key = (String) k;
                List values = (List) respHeaders.get(key);
                if (values != null)
                {
                    for (Object v : values)
                    {
                        String value = (String) v;
                        onAddResponseHeader(key + ": " + value);
                    }
                }
            }
        }
    }

    /**
     * Uses the error stream for non-2xx replies; the loop stops early when NativeWriteResult
     * returns false, and the stream is closed either way.
     */
    public final void readResponseBody(final int statusCode)
    {
        try
        {
            InputStream stream = readInputAndError(statusCode);
            try
            {
                synchronized (lock)
                {
                    int readed;
                    // The null check covers a missing error stream, in which case no body bytes
                    // are sent.
                    while (stream != null && (readed = stream.read(buffer)) != -1)
                    {
                        if (!NativeWriteResult(nativePtr, buffer, readed))
                            break;
                    }
                }
            }
            finally
            {
                if (stream != null)
                {
                    try
                    {
                        stream.close();
                    }
                    catch (IOException ignored)
                    { }
                }
            }
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * probe is true after a usable response, to drain it first, and false after an I/O failure,
     * when there is no response to drain.
     */
    public final void resend(boolean probe)
    {
        reopen(connection.getURL().toString(), probe);
    }

    /**
     * Always drains, because a 301 or 302 reply is a complete response.
     */
    public final void followRedirect(String url)
    {
        reopen(url, true);
    }

    /**
     * Drains the old reply if asked, replaces the connection with a new one to url, and readies
     * the body for another upload; settings and headers are not reapplied here.
     */
    public final void reopen(String url, boolean probe)
    {
        try
        {
            if (probe)
            {
                // Drain the response body before reconnecting
                InputStream stream = null;

                int statusCode = connection.getResponseCode();
                try
                {
                    try
                    {
                        stream = connection.getInputStream();
                    }
                    catch (IOException ignored)
                    {
                        // A 2xx reply whose input stream fails leaves stream null, so nothing is
                        // drained.
                        if (statusCode < 200 || statusCode >= 300)
                            stream = connection.getErrorStream();
                    }

                    if (stream != null)
                    {
                        synchronized (lock)
                        {
                            while ((stream.read(buffer)) != -1);
                        }
                    }
                }
                finally
                {
                    if (stream != null)
                    {
                        try
                        {
                            stream.close();
                        }
                        catch (IOException ignore)
                        { }
                    }
                }
            }

            disconnect();
            // The new connection keeps redirects and caches off, but needs method, timeouts and
            // headers from applyConnectionSettings on the next pass.
            openConnection(url);

            if (requestBody != null)
            {
                connection.setDoOutput(true);
                // For a ByteArrayInputStream with no mark, reset returns to the first byte, so
                // available() then gives the full length to setFixedLength.
                requestBody.reset();
                setFixedLength(requestBody.available());
            }
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * A failure on a 2xx reply is rethrown, while any other status falls back to the error stream,
     * which may be null.
     */
    private InputStream readInputAndError(int statusCode)
    {
        try
        {
            try
            {
                return connection.getInputStream();
            }
            catch (IOException e)
            {
                if (statusCode >= 200 && statusCode < 300)
                    throw e;
                return connection.getErrorStream();
            }
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Every exception from the cycle is reported through onError, and the finally block clears the
     * thread-local handle and disconnects whether the request succeeded or not.
     */
    @Keep
    public void sendRequest(byte[] privateKey, String pfxPassword, boolean useDefaultKS, boolean validateServer, byte[][] acceptedCAs, byte[][] trustStore)
    {
        try
        {
            if (connection == null)
                return;

            SslConfig sconf = null;
            try
            {
                // One-slot holder shared by addAuthHeader and handleAuthChallenge across passes of
                // the loop.
                Object[] state = new Object[1];
                int attemptCount = 0;

                while (true)
                {
                    applyConnectionSettings();
                    addAuthHeader(state);

                    sconf = configureSsl(privateKey, pfxPassword, useDefaultKS,
                        validateServer, acceptedCAs, trustStore);
                    // Set on every pass, since configureSsl may return the cached config in use by
                    // requests on other threads.
                    if (sconf != null)
                        sconf.nativePtr.set(nativePtr);
                    writeRequestBody();
                    // The retry check comes first because the auth and redirect checks below need
                    // a response code that did not throw.
                    if (shouldRetry(attemptCount))
                    {
                        attemptCount++;
                        resend(false);
                        continue;
                    }
                    if (handleAuthChallenge(state))
                        continue;
                    if (handleRedirect())
                    {
                        // A redirect starts a fresh authentication and retry cycle
                        state = new Object[1];
                        attemptCount = 0;
                        continue;
                    }

                    // The response code is cached by the connection, so this reads the reply
                    // obtained in shouldRetry.
                    int responseCode = connection.getResponseCode();
                    onStatus(responseCode);
                    addResponseHeaders();
                    readResponseBody(responseCode);
                    break;
                }
            }
            catch (Exception ex)
            {
                onError(ex);
            }
            finally
            {
                // Resetting to zero stops a cached config used later on this thread from reaching
                // a finished request's native object.
                if (sconf != null)
                    sconf.nativePtr.set(0L);
                disconnect();
            }
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Little-endian: the low byte first, so 0x1234 is written as 0x34, 0x12.
     */
    public static void writeShort(OutputStream os, int v) throws IOException
    {
        os.write((v >>> 0) & 0xFF);
        os.write((v >>> 8) & 0xFF);
    }

    public static void writeInt(OutputStream os, int v) throws IOException
    {
        // Splits into two 16-bit halves, low half first, giving four little-endian bytes.
        writeShort(os, (short)((v >>> 0) & 0xFFFF));
        writeShort(os, (short)((v >>> 16) & 0xFFFF));
    }

    public static void writeLong(OutputStream os, long v) throws IOException
    {
        writeInt(os, (int)((v >>> 0) & 0xFFFFFFFFL));
        writeInt(os, (int)((v >>> 32) & 0xFFFFFFFFL));
    }

    /**
     * Writes raw UTF-16LE code units with no length prefix or terminator; callers store lengths
     * separately.
     */
    public static void writeString(OutputStream os, String s) throws IOException
    {
        os.write(s.getBytes(StandardCharsets.UTF_16LE));
    }

    /**
     * Bytes 0x34 then 0x12 give 0x1234; a missing byte throws IOException instead of returning a
     * short value.
     */
    public static int readShort(InputStream is) throws IOException
    {
        int b1 = is.read();
        int b2 = is.read();
        if (b1 == -1 || b2 == -1)
            throw new IOException();
        return ((b2 << 8) | b1) & 0xFFFF;
    }

    public static int readInt(InputStream in) throws IOException
    {
        int n = 0;
        n |= readShort(in);
        // Bit 31 can become set here, so a result of 0x80000000 or more is negative as an int.
        n |= readShort(in) << 16;
        return n;
    }

    public static long readLong(InputStream in) throws IOException
    {
        long n = 0;
        // Masking stops a negative low half from sign-extending into the upper 32 bits.
        n |= readInt(in) & 0xFFFFFFFFL;
        n |= ((long)readInt(in)) << 32;
        return n;
    }

    /**
     * Concatenates values by runtime type: byte arrays as is, Short 2 bytes, Integer 4, Long 8,
     * String as UTF-16LE; any other type throws RuntimeException.
     */
    public static byte[] packFields(Object... fields)
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try
        {
            for (Object f : fields)
            {
                // Bare int literals box to Integer and take four bytes, which is why the two-byte
                // length fields in the messages are cast to short.
                if(f instanceof byte[])
                    data.write((byte[])f);
                else if(f instanceof Short)
                    writeShort(data, (Short)f);
                else if(f instanceof Integer)
                    writeInt(data, (Integer)f);
                else if(f instanceof Long)
                    writeLong(data, (Long)f);
                else if(f instanceof String)
                    writeString(data, (String)f);
                else
                    throw new java.lang.RuntimeException();
            }
            data.close();
        }
        catch (IOException ex)
        {
            // Should never happen
        }
        return data.toByteArray();
    }

    /**
     * Parses the server's challenge message into the target name, the 8 bytes after the flags, and
     * the target info fields.
     */
    public static class NtlmChallenge
    {
        public String targetName;
        public NtlmFields fields = new NtlmFields();
        public long serverTime;

        public NtlmChallenge(byte[] input) throws IOException
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(input);
            // The first 8 bytes must match the signature constant and the message type must be 2;
            // anything else throws IOException.
            if(readLong(bais) != 0x005053534D4C544EL || readInt(bais) != 2)
                throw new IOException();
            int targetNameLength = readShort(bais);
            // Skips the second length of the target name descriptor.
            readShort(bais);
            int targetNameOffset = readInt(bais);
            // The name is read from its absolute offset in the whole message, not from the stream
            // position.
            if(targetNameLength > 0)
                targetName = new String(input, targetNameOffset, targetNameLength, StandardCharsets.UTF_16LE);
            int flags = readInt(bais);
            int targetInfoOffset = 0;
            // These 8 bytes are kept as a little-endian long; packFields writes them back in the
            // same order, so the original bytes are reproduced.
            serverTime = readLong(bais);
            readLong(bais);
            // The target info descriptor is present only when this flag bit is set; its two
            // lengths are skipped and only the offset is kept.
            if((flags & 0x00800000) != 0)
            {
                readShort(bais);
                readShort(bais);
                targetInfoOffset = readInt(bais);
            }
            // With this flag bit set, 8 more header bytes are skipped.
            if((flags & 0x02000000) != 0)
                readLong(bais);
            if((flags & 0x00800000) != 0)
            {
                // Field parsing restarts from the absolute target info offset, running to the end
                // of the message.
                bais = new ByteArrayInputStream(input, targetInfoOffset, input.length - targetInfoOffset);
                fields.readFields(bais);
            }
        }
    }

    /**
     * 8 + 4 + 4 + 8 + 8 = 32 bytes; the two zero longs are empty length, length, offset
     * descriptors.
     */
    public static byte[] buildNegotiateMessage()
    {
        return packFields(
                0x005053534D4C544EL, // signature
                1, // message type
                0x00088207, // flags
                (long)0, // NTLM domain name (empty)
                (long)0 // NTLM workstation name (empty)
        );
    }

    /**
     * Builds the third NTLM message from the parsed challenge and the stored credentials, using
     * HMAC-MD5 over a freshly generated 8-byte client nonce.
     */
    public final byte[] buildAuthMessage(NtlmChallenge challenge)
        throws IOException, InvalidKeyException, NoSuchAlgorithmException
    {
        final int NTLMSSP_NEGOTIATE_UNICODE = 0x00000001;
        final int NTLMSSP_REQUEST_TARGET = 0x00000004;
        final int NTLMSSP_NEGOTIATE_NTLM = 0x00000200;
        final int NTLMSSP_NEGOTIATE_ALWAYS_SIGN = 0x00008000;
        final int NTLMSSP_NEGOTIATE_NTLM2_KEY = 0x00080000;

        final int MSV_AV_DOMAIN = 2;
        final int MSV_AV_TIMESTAMP = 7;

        byte[] clientNonce = new byte[8];
        new SecureRandom().nextBytes(clientNonce);

        // Defaults the domain to field 2 of the challenge, but a domain written into the user name
        // takes precedence.
        String domain = challenge.fields.getString(MSV_AV_DOMAIN);
        String user = username;

        int at, bs;
        if ((bs = user.indexOf('\\')) != -1)
        {
            domain = user.substring(0, bs).toUpperCase();
            user = user.substring(bs + 1);
        }
        else if ((at = user.lastIndexOf('@')) != -1)
        {
            domain = user.substring(at + 1).toUpperCase();
            user = user.substring(0, at);
        }

        // The password is hashed to 16 bytes by the native MD4 routine over its UTF-16LE bytes.
        byte[] passwd = password.getBytes(StandardCharsets.UTF_16LE);
        byte[] hash = new byte[16];
        NativeCalcMD4(passwd, hash);

        Mac hmac;
        hmac = Mac.getInstance("HmacMD5");

        hmac.init(new SecretKeySpec(hash, hmac.getAlgorithm()));
        // Only the user name is upper-cased here; a domain taken from the challenge keeps its
        // case.
        String key = (user.toUpperCase() + domain);
        byte[] responseKeyNT = hmac.doFinal(key.getBytes(StandardCharsets.UTF_16LE));
        // The derived response key replaces the password hash as the HMAC key for both responses
        // below.
        hmac.init(new SecretKeySpec(responseKeyNT, hmac.getAlgorithm()));
        long time = (System.currentTimeMillis() + 11644473600000l) * 10;

        // Copies selected challenge fields; writeFields emits them in ascending id order whatever
        // the order of these calls, and null strings are left out.
        NtlmFields fields = new NtlmFields();
        fields.setString(3, challenge.fields.getString(3));
        fields.setString(4, challenge.fields.getString(4));
        fields.setString(1, challenge.fields.getString(1));
        fields.setString(MSV_AV_DOMAIN, challenge.fields.getString(MSV_AV_DOMAIN));
        fields.setString(5, challenge.fields.getString(5));
        // getLong gives 0 when the challenge had no field 7, and setLong always stores a value, so
        // field 7 is always written.
        fields.setLong(MSV_AV_TIMESTAMP, challenge.fields.getLong(MSV_AV_TIMESTAMP));

        byte[] targetInfo = fields.toBytes();

        // The blob is 32 bytes plus the target info: 4 + 4 + 8 time + 8 nonce + 4, the fields,
        // then a closing 4.
        byte[] blob = packFields(
            0x00000101, // blob signature
            0, // reserved
            time,
            clientNonce,
            0,
            targetInfo,
            0
        );
        
        // The NT response is the 16-byte HMAC of challenge bytes plus blob, followed by the blob
        // itself.
        byte[] serverChallenge = hmac.doFinal(packFields(challenge.serverTime, blob));
        byte[] ntResponse = packFields(serverChallenge, blob);
        hmac.reset();
        // The LM response is the 16-byte HMAC of challenge bytes plus nonce, followed by the
        // nonce, always 24 bytes.
        serverChallenge = hmac.doFinal(packFields(challenge.serverTime, clientNonce));
        byte[] lmResponse = packFields(serverChallenge, clientNonce);

        byte[] domainBuffer = domain.getBytes(StandardCharsets.UTF_16LE);
        byte[] userBuffer = user.getBytes(StandardCharsets.UTF_16LE);
        // The fixed name takes 22 bytes in UTF-16LE.
        byte[] hostnameBuffer = "WORKSTATION".getBytes(StandardCharsets.UTF_16LE);

        // The fixed header is 64 bytes: signature 8, type 4, six 8-byte descriptors, flags 4;
        // payloads follow in descriptor order, so with a 24-byte LM response the NT response
        // starts at offset 88.
        byte[] resp = packFields(
            0x005053534D4C544EL, // signature
            3, // message type
            (short)lmResponse.length, // LM response length
            (short)lmResponse.length, // LM response length, again
            64, //  LM response offset inside resp
            (short)ntResponse.length, // NT response length
            (short)ntResponse.length, // NT response length, again
            64 + lmResponse.length, // NT response offset inside resp
            (short)domainBuffer.length, // domain string length
            (short)domainBuffer.length, // domain string length, again
            64 + lmResponse.length + ntResponse.length, // domain string offset inside resp
            (short)userBuffer.length, // user string length
            (short)userBuffer.length, // user string length, again
            64 + lmResponse.length + ntResponse.length + domainBuffer.length, // user string offset inside resp
            (short)hostnameBuffer.length, // hostname length
            (short)hostnameBuffer.length, // hostname length, again
            64 + lmResponse.length + ntResponse.length + domainBuffer.length + userBuffer.length, // host string offset inside resp
            0L, // empty sixth buffer descriptor
            NTLMSSP_NEGOTIATE_UNICODE | NTLMSSP_NEGOTIATE_NTLM | NTLMSSP_NEGOTIATE_ALWAYS_SIGN | NTLMSSP_NEGOTIATE_NTLM2_KEY | NTLMSSP_REQUEST_TARGET, // flags
            lmResponse, // LM response
            ntResponse, // NT response
            domainBuffer, // domain string
            userBuffer, // user string
            hostnameBuffer // host string
        );

        return resp;
    }

    /**
     * Target info fields indexed by id; slots 0 to 10 exist, and ids outside the switch cases are
     * read and discarded, never stored.
     */
    public static class NtlmFields
    {
        public final Object[] values = new Object[11];

        public void readFields(InputStream input) throws IOException
        {
            int fieldId;
            // Each entry is a 2-byte id, a 2-byte length and the data; an id of 0 ends the list.
            while ((fieldId = readShort(input)) != 0)
            {
                byte[] data;
                data = new byte[readShort(input)];
                input.read(data);
                // Ids 1-5 and 9 become strings, 6 a 4-byte int, 7 an 8-byte long, 8 and 10 raw
                // bytes, all little-endian.
                switch (fieldId)
                {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 9:
                        values[fieldId] = new String(data, StandardCharsets.UTF_16LE);
                        break;
                    case 6:
                    {
                        ByteBuffer bb = ByteBuffer.wrap(data);
                        bb.order(ByteOrder.LITTLE_ENDIAN);
                        values[fieldId] = bb.getInt();
                    }
                    break;
                    case 7:
                    {
                        ByteBuffer bb = ByteBuffer.wrap(data);
                        bb.order(ByteOrder.LITTLE_ENDIAN);
                        values[fieldId] = bb.getLong();
                    }
                    break;
                    case 8:
                    case 10:
                        values[fieldId] = data;
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Writes every non-null slot in ascending id order with the same id, length, data layout
         * that readFields expects.
         */
        public void writeFields(OutputStream output) throws IOException
        {
            for (int i = 0; i < values.length; ++i)
            {
                if (values[i] != null)
                {
                    writeShort(output, (short)i);
                    switch (i)
                    {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 9:
                        {
                            byte[] ucs2 = ((String)values[i]).getBytes(StandardCharsets.UTF_16LE);
                            writeShort(output, (short)ucs2.length);
                            output.write(ucs2);
                            break;
                        }
                        case 6:
                            writeShort(output, (short)4);
                            writeInt(output, ((Integer)values[i]));
                            break;
                        case 7:
                            writeShort(output, (short)8);
                            writeLong(output, ((Long)values[i]));
                            break;
                        case 8:
                        case 10:
                            writeShort(output, (short)((byte[])values[i]).length);
                            output.write((byte[])values[i]);
                            break;
                        default:
                            break;
                    }
                }
            }
            // Four zero bytes form the closing entry: id 0 and length 0.
            writeInt(output, 0);
        }

        public byte[] toBytes() throws IOException
        {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            writeFields(os);
            os.close();
            return os.toByteArray();
        }

        public String getString(int k)
        {
            return (String)values[k];
        }

        public void setString(int k, String v)
        {
            values[k] = v;
        }

        /**
         * Returns 0 for an absent field instead of failing on a null unboxing.
         */
        public long getLong(int k)
        {
            Object obj = values[k];
            return obj == null ? 0 : (long)obj;
        }

        public void setLong(int k, long val)
        {
            values[k] = val;
        }
    }

    /**
     * Adds nothing without a user name or a chosen scheme, so the first pass of a challenge-driven
     * request goes out without credentials.
     */
    public final void addAuthHeader(Object[] state) {

        if (username == null || (username.isEmpty()) || (this.authType == 0))
            return;

        // A null password is sent as an empty one.
        String password = this.password != null ? this.password : "";

        // Basic sends the Base64 of "user:password" built from the platform's default charset.
        if (this.authType == 1)
            connection.addRequestProperty("Authorization", "Basic " + Base64.encodeToString((this.username + ":" + password).getBytes(), Base64.NO_WRAP));
        else if ((this.authType & 0xcc) != 0) {
            // The header name follows the chosen bits; the message body is NTLM in both cases.
            String name = (this.authType & 0x84) != 0 ? "Negotiate" : "NTLM";
            try {
                byte[] msgData;
                // An empty state sends the opening message; otherwise the stored challenge
                // produces the authenticate message.
                if (state[0] == null)
                    msgData = buildNegotiateMessage();
                else
                    msgData = buildAuthMessage((NtlmChallenge) state[0]);
                String msgStr = Base64.encodeToString(msgData, Base64.NO_WRAP);
                connection.addRequestProperty("Authorization", name + " " + msgStr);
            }
            catch (Exception e) {
                // On failure the stack trace is printed and the request goes out without an
                // Authorization header.
                e.printStackTrace();
            }
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is unchecked through erasure, so the original throwable propagates unchanged;
        // callers write "throw sneakyThrow(e)" only so the compiler sees the path end.
        throw (T) thrown;
    }
}
