// Stand-in for org.apache.xmlrpc.client.XmlRpcSunHttpsTransportFactory, which the activation
// client (RpcSslFactory) uses and xmlrpc-client 3.1.3 does not have: the java.net transport of
// XmlRpcSunHttpTransportFactory whose HTTPS connections use the given socket factory and
// host name verifier.
package org.apache.xmlrpc.client;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class XmlRpcSunHttpsTransportFactory extends XmlRpcTransportFactoryImpl {

    private final HostnameVerifier hostnameVerifier;

    private final SSLSocketFactory socketFactory;

    public XmlRpcSunHttpsTransportFactory(XmlRpcClient client, HostnameVerifier hostnameVerifier,
            SSLSocketFactory socketFactory) {
        super(client);
        this.hostnameVerifier = hostnameVerifier;
        this.socketFactory = socketFactory;
    }

    public XmlRpcTransport getTransport() {
        return new XmlRpcSunHttpTransport(getClient()) {
            protected URLConnection newURLConnection(URL url) throws IOException {
                URLConnection conn = super.newURLConnection(url);
                if (conn instanceof HttpsURLConnection) {
                    HttpsURLConnection https = (HttpsURLConnection) conn;
                    if (socketFactory != null) {
                        https.setSSLSocketFactory(socketFactory);
                    }
                    if (hostnameVerifier != null) {
                        https.setHostnameVerifier(hostnameVerifier);
                    }
                }
                return conn;
            }
        };
    }
}
