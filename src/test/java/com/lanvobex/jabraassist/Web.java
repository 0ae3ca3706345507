/*
 * Stands in for the network when the app runs on this machine: start makes a local HTTPS server
 * and a local HTTP server, both dispatching each request by its Host header to the handler
 * registered with route, and answering 502 when no handler is registered for that host. Every URI
 * the JVM opens through ProxySelector is sent to a loopback proxy, which tunnels CONNECT requests
 * to the HTTPS server and forwards plain requests to the HTTP server. The HTTPS server presents a
 * self-made certificate for the listed hosts that the JVM's default HttpsURLConnection factory
 * trusts. setDown cuts the proxied connections through the shared set of open sockets, and start
 * only does its work on its first call.
 */
package com.lanvobex.jabraassist;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The phone's network, for the host: the JVM's proxy points at this machine, where the replacement
 * servers in stubs/web answer for the outside hosts that the app names (HTTPS with a certificate
 * of its own, which the host trusts, as a phone would trust an installed one).
 */
public final class Web
{
    /** The outside hosts that the app's URLs name. */
    private static final String[] HOSTS = {"www.vendor.example", "www.vendor-cn.example",
            "campaigns.vendor.example", "api-registration.cloud.example", "registration-uat.cloud.example",
            "firmware-qa.cloud.example"};

    /**
     * Handlers keyed by host name without port; routes may be added before or after start, as
     * dispatch looks them up per request.
     */
    private static final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    /**
     * Client sockets the proxy is currently serving, kept so setDown can close them.
     */
    private static final Set<Socket> open = ConcurrentHashMap.newKeySet();
    /**
     * Read by the proxy threads without locking, hence volatile.
     */
    private static volatile boolean down;
    /**
     * Guarded by start being synchronized, which makes repeated calls return at once.
     */
    private static boolean started;

    private Web()
    {
    }

    /** The replacement server that answers for a host. */
    public static void route(String host, HttpHandler handler)
    {
        routes.put(host, handler);
    }

    /** With the network down, open connections drop and new ones are refused. */
    public static void setDown(boolean isDown)
    {
        // New connections read the flag in tunnel and are closed at once; closing a live socket
        // makes its pipe reads fail, which ends both directions of that tunnel.
        down = isDown;
        if (isDown) {
            for (Socket socket : open) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static synchronized void start() throws Exception
    {
        if (started) return;
        // The same password protects both the keystore and its key, as keytool was given one
        // password for both.
        char[] password = "replacement".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore(password))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust store is the same keystore, so the self-signed certificate is its trusted
        // anchor.
        trust.init(keys);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(keyManagers.getKeyManagers(), null, null);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        // Connections that keep the default factory now accept the replacement certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

        HttpHandler dispatch = exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            HttpHandler handler = host == null ? null : routes.get(host.replaceFirst(":\\d+$", ""));
            if (handler == null) {
                exchange.sendResponseHeaders(502, -1);
                exchange.close();
            } else {
                handler.handle(exchange);
            }
        };
        // Port 0 lets the system choose a free port, which is read back from the server's address
        // when tunnelling.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(server));
        https.createContext("/", dispatch);
        https.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", dispatch);
        http.start();

        // The proxy listens on loopback only, on a free port with a backlog of 50.
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = proxy.accept();
                    // Each accepted connection gets its own thread, so a long tunnel does not
                    // block new connections.
                    new Thread(() -> tunnel(socket, https.getAddress().getPort(), http.getAddress().getPort())).start();
                } catch (IOException e) {
                    // The accept loop ends when accept throws; the thread is a daemon so it does
                    // not keep the JVM alive.
                    return;
                }
            }
        }, "web-proxy");
        accept.setDaemon(true);
        accept.start();
        final Proxy viaProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxy.getLocalPort()));
        // Every URI is sent through the proxy, whatever its host.
        ProxySelector.setDefault(new ProxySelector()
        {
            @Override
            public List<Proxy> select(URI uri)
            {
                return Collections.singletonList(viaProxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e)
            {
            }
        });
        started = true;
    }

    /** CONNECT tunnels to the HTTPS server; a plain request goes on to the HTTP server. */
    private static void tunnel(Socket client, int httpsPort, int httpPort)
    {
        open.add(client);
        try (Socket c = client) {
            if (down) return;
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            // Reads byte by byte up to the blank line that ends the request head, so no byte after
            // it is consumed and the rest stays in the stream for the pipe.
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.append((char) b);
            }
            // After a CONNECT the client's TLS handshake flows straight to the HTTPS server; a
            // plain request's head is resent first, in ISO-8859-1 so each byte read comes out
            // unchanged.
            boolean connect = head.toString().startsWith("CONNECT ");
            try (Socket server = new Socket("127.0.0.1", connect ? httpsPort : httpPort)) {
                if (connect) {
                    c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } else {
                    server.getOutputStream().write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
                }
                // Client-to-server bytes flow on a new thread and server-to-client bytes on this
                // one; the join keeps both sockets open until the upload side is done as well.
                Thread up = new Thread(() -> pipe(in, server));
                up.start();
                pipe(server.getInputStream(), c);
                up.join();
            }
        } catch (IOException | InterruptedException ignored) {
        } finally {
            open.remove(client);
        }
    }

    private static void pipe(InputStream from, Socket to)
    {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            // The loop ends at end of stream (-1); shutdownOutput then half-closes the target, so
            // its peer sees the end while the other direction may still be flowing.
            for (int n; (n = from.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    /** A certificate for the outside hosts, made once with the JDK's keytool. */
    private static File keystore(char[] password) throws Exception
    {
        // The keystore is kept under target and reused across runs; deleting it makes a new
        // certificate on the next start.
        File file = new File("target/web-replacement.p12");
        if (!file.exists()) {
            StringBuilder names = new StringBuilder("SAN=");
            for (String host : HOSTS) names.append(names.length() > 4 ? "," : "").append("dns:").append(host);
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            // The running JDK's keytool makes a 2048-bit RSA key pair valid for 3650 days with the
            // first host as common name; its output goes to this process's console.
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "web", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOSTS[0], "-ext", names.toString(),
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(password))
                    .inheritIO().start();
            // A failing keytool stops start with an IOException, before any server is created.
            if (process.waitFor() != 0) throw new IOException("keytool failed");
        }
        return file;
    }
}
