// Stand-in for the content server. The app fetches its feeds from fixed https://…/<feed> hosts,
// its images from https://… hosts and map tiles from http://mt0.google.com/vt/…; this serves them
// all on this machine, with no change to the app: two MockWebServers on loopback become the JVM's
// http and https proxies, the https one with a certificate for the app's feed and image hosts that
// the JVM is told to trust. From a data folder (stubs/data, or the contentServer.data system property) it
// serves <name>.json for a path ending in /<name>, media/<path> for an image path, tile.png for any
// tile, and 404 for anything else.
package net.zenvimex.wspace.host;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

import javax.net.ServerSocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.conscrypt.Conscrypt;

public final class ContentServer {
    /** The https hosts the app reads feeds and images from. */
    private static final String[] HTTPS_HOSTS = {
            "content.example", "content-server.example", "media.example", "wspace.example",
            "wspaceapi.example", "feed-api.example", "feed.example", "api.example"
    };

    private static ContentServer running;

    private final File data;
    private final MockWebServer plain = new MockWebServer();
    private final MockWebServer tls = new MockWebServer();

    private ContentServer(File data) {
        this.data = data;
    }

    /** Starts the server once for this JVM and points the JVM's proxies at it. */
    public static synchronized ContentServer start() throws IOException {
        if (running == null) {
            running = new ContentServer(new File(System.getProperty("contentServer.data", "stubs/data")));
            running.listen();
        }
        return running;
    }

    private void listen() throws IOException {
        HeldCertificate.Builder builder = new HeldCertificate.Builder();
        for (String host : HTTPS_HOSTS) {
            builder.addSubjectAlternativeName(host);
        }
        HeldCertificate certificate = builder.build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate).build();
        HandshakeCertificates clientCertificates = new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build();

        Dispatcher dispatcher = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return "CONNECT".equals(request.getMethod()) ? peek() : answer(request);
            }

            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        };
        plain.setServerSocketFactory(NO_DELAY);
        tls.setServerSocketFactory(NO_DELAY);
        plain.setDispatcher(dispatcher);
        tls.setDispatcher(dispatcher);
        tls.useHttps(conscrypt(serverCertificates), true);
        plain.start();
        tls.start();

        System.setProperty("http.proxyHost", plain.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(plain.getPort()));
        System.setProperty("https.proxyHost", tls.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(tls.getPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(conscrypt(clientCertificates));
    }

    /**
     * Sockets that send each answer at once, as servers do with TCP_NODELAY; otherwise an answer
     * on a kept-alive connection waits for the client's delayed acknowledgement.
     */
    private static final ServerSocketFactory NO_DELAY = new ServerSocketFactory() {
        @Override
        public ServerSocket createServerSocket() throws IOException {
            return new ServerSocket() {
                @Override
                public Socket accept() throws IOException {
                    Socket socket = super.accept();
                    socket.setTcpNoDelay(true);
                    return socket;
                }
            };
        }

        @Override
        public ServerSocket createServerSocket(int port) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public ServerSocket createServerSocket(int port, int backlog) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
            throw new UnsupportedOperationException();
        }
    };

    /**
     * Robolectric puts Conscrypt first among the security providers, as Android does, and the
     * JDK's own TLS cannot start beside it: both ends of the tunnel use Conscrypt.
     */
    private static SSLSocketFactory conscrypt(HandshakeCertificates certificates) throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
            context.init(new KeyManager[]{certificates.keyManager()},
                    new TrustManager[]{certificates.trustManager()}, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private MockResponse answer(RecordedRequest request) {
        // Behind the plain proxy the request line holds the absolute URL; behind the tunnel, a path.
        String target = request.getRequestLine().split(" ")[1];
        String path = target.startsWith("/") ? target : URI.create(target).getRawPath();
        File file;
        if (path.startsWith("/vt/")) {
            file = new File(data, "tile.png");
        } else {
            file = new File(data, path.substring(path.lastIndexOf('/') + 1) + ".json");
            if (!file.isFile()) {
                file = new File(data, "media" + path);
            }
        }
        if (!file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }
}
