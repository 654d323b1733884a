// Stand-in for the vendor's licence (activation) server, which can't be had here: a small
// XML-RPC server over HTTPS (self-signed certificate) that answers every call with the fault
// "No license found for product key", so every online activation is refused.
// Run: java -cp <classpath> licenseserver.LicenseServerStandIn [port], then start the server
// with -Dactivation.host=localhost -Dactivation.port=<port> (ActivationClient reads these).
package licenseserver;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.dalralin.util.safe.CertificateKeyStore;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class LicenseServerStandIn {

    public static final String REFUSAL = "No license found for product key";

    private static final String FAULT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><fault><value><struct>"
            + "<member><name>faultCode</name><value><int>1</int></value></member>"
            + "<member><name>faultString</name><value>" + REFUSAL + "</value></member>"
            + "</struct></value></fault></methodResponse>";

    /** Starts the stand-in on the port (0: any free port); getAddress().getPort() tells which. */
    public static HttpsServer start(int port) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        Certificate cert = CertificateKeyStore.generateCertificate(keyPair.getPublic(), keyPair.getPrivate(), "localhost");
        char[] password = "standin".toCharArray();
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null, null);
        store.setKeyEntry("standin", keyPair.getPrivate(), password, new Certificate[] { cert });
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                in.readAllBytes();
            }
            byte[] body = FAULT.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("licence server stand-in (refuses every activation) on port " + server.getAddress().getPort());
    }
}
