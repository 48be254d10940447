/*
 * Stand-in for the app's outside servers, run as a separate process for tests:
 *   - its backend https://app.sample-fitness.example/ (ApiHost),
 *   - Upyun's upload API http://v0.api.upyun.com/ and image domain http://upyun.sample-fitness.example/
 *     (ImageHost),
 *   - the IM server the IM SDK connects to (ChatRelay).
 *
 * Usage:
 *   java -Djdk.net.hosts.file=stubs/server/hosts -cp target/classes server.StandInServer \
 *        <dataDir> [<keyStore.p12> <keyStorePassword> [<imPort>]]
 * The key store (PKCS12, certificate with SAN dns:app.sample-fitness.example,
 * dns:upyun.sample-fitness.example, dns:v0.api.upyun.com) may instead come from
 * -Dstandin.keystore / -Dstandin.storepass (or javax.net.ssl.keyStore / keyStorePassword).
 * Other system properties: standin.imPort (default 9500), standin.httpsPort (443),
 * standin.httpPort (80), standin.bind (127.0.0.1).
 * HTTPS and HTTP both route by Host: v0.api.upyun.com and upyun.sample-fitness.example go to the
 * image host, any other name to the backend. Prints one line starting "STANDIN READY" once all
 * three listen; stops on SIGTERM (or Ctrl-C), printing "STANDIN STOPPED".
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    static final String IMAGE_HOST_UPLOAD = "v0.api.upyun.com";
    static final String IMAGE_HOST_FILES = "upyun.sample-fitness.example";

    private HttpsServer mHttps;
    private HttpServer mHttp;
    private ChatRelay mRelay;
    private ExecutorService mExecutor;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: server.StandInServer <dataDir> [<keyStore.p12> <keyStorePassword> [<imPort>]]");
            System.exit(2);
        }
        File dataDir = new File(args[0]).getAbsoluteFile();
        String keyStore = args.length > 1 ? args[1]
                : System.getProperty("standin.keystore", System.getProperty("javax.net.ssl.keyStore"));
        String storePass = args.length > 2 ? args[2]
                : System.getProperty("standin.storepass", System.getProperty("javax.net.ssl.keyStorePassword"));
        int imPort = args.length > 3 ? Integer.parseInt(args[3]) : Integer.getInteger("standin.imPort", 9500);
        int httpsPort = Integer.getInteger("standin.httpsPort", 443);
        int httpPort = Integer.getInteger("standin.httpPort", 80);
        String bind = System.getProperty("standin.bind", "127.0.0.1");
        if (keyStore == null || storePass == null) {
            System.err.println("StandInServer: no key store (argument or -Dstandin.keystore/-Dstandin.storepass)");
            System.exit(2);
        }
        if (!dataDir.isDirectory() && !dataDir.mkdirs()) {
            System.err.println("StandInServer: cannot use data folder " + dataDir);
            System.exit(2);
        }

        final StandInServer server = new StandInServer();
        final CountDownLatch stopped = new CountDownLatch(1);
        server.start(dataDir, keyStore, storePass.toCharArray(), bind, httpsPort, httpPort, imPort);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.stop();
                System.out.println("STANDIN STOPPED");
                System.out.flush();
                stopped.countDown();
            }
        }, "standin-stop"));
        System.out.println("STANDIN READY https=" + bind + ":" + server.mHttps.getAddress().getPort()
                + " http=" + bind + ":" + server.mHttp.getAddress().getPort()
                + " im=" + bind + ":" + server.mRelay.getPort()
                + " data=" + dataDir);
        System.out.flush();
        stopped.await();
    }

    void start(File dataDir, String keyStorePath, char[] storePass, String bind,
               int httpsPort, int httpPort, int imPort) throws Exception {
        RequestLog log = new RequestLog(dataDir);
        final ImageHost imageHost = new ImageHost(dataDir, log);
        final ApiHost apiHost = new ApiHost(dataDir, log, imageHost);
        HttpHandler router = new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    String host = ApiHost.host(ex);
                    if (IMAGE_HOST_UPLOAD.equals(host) || IMAGE_HOST_FILES.equals(host)) {
                        imageHost.handle(ex);
                    } else {
                        apiHost.handle(ex);
                    }
                } catch (IOException | RuntimeException e) {
                    System.err.println("StandInServer: " + ex.getRequestURI() + ": " + e);
                    throw e;
                } finally {
                    ex.close();
                }
            }
        };
        mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-http");
                t.setDaemon(true);
                return t;
            }
        });

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            ks.load(in, storePass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storePass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress address = InetAddress.getByName(bind);
        mHttps = HttpsServer.create(new InetSocketAddress(address, httpsPort), 50);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mHttps.createContext("/", router);
        mHttps.setExecutor(mExecutor);

        mHttp = HttpServer.create(new InetSocketAddress(address, httpPort), 50);
        mHttp.createContext("/", router);
        mHttp.setExecutor(mExecutor);

        mRelay = new ChatRelay(dataDir, log);
        mRelay.start(bind, imPort);
        mHttps.start();
        mHttp.start();
    }

    void stop() {
        if (mHttps != null) {
            mHttps.stop(0);
        }
        if (mHttp != null) {
            mHttp.stop(0);
        }
        if (mRelay != null) {
            mRelay.close();
        }
        if (mExecutor != null) {
            mExecutor.shutdownNow();
        }
    }
}
