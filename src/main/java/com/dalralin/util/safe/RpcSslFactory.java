/*
 * Builds Apache XML-RPC client configurations, clients and SSL socket factories for reaching a
 * server over HTTP or HTTPS. Host, port and path become a URL in buildServerUrl, which
 * createConfigWithTimeout wraps in a config; createClientWithTimeout then pairs that config with a
 * caller-supplied socket factory. That factory normally comes from createSocketFactory, which
 * loads a client certificate keystore into an SSLContext. Every constant string is produced at
 * class load by passing literals through xorChars and then decryptString. The cached client and
 * debug flag are shared static state, and their methods take the class lock.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.facade.ServerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import mazz.i18n.annotation.I18NMessage;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSunHttpsTransportFactory;

/**
 * Factory class to create XmlRpc clients.
 */
public class RpcSslFactory {
    /**
     * The annotation text is the readable message; the field value itself is computed when the
     * class loads.
     */
    @I18NMessage("Invalid url")
    public static final String INVALID_URL = decryptString(xorChars("\030L{\014;.\020[\023*\016Me%(>Jf\0210sWg\025(1WmN</R"));
    @I18NMessage("Error setting up ssl socket factory factory")
    public static final String SSL_SOCKET_FACTORY_ERROR = decryptString(xorChars("\030L{\014;.\020[\023*\016Me%(>Jf\0210sMz\017d.Qj\010,)\023o\002*)Q{\032d8L{\014;"));

    private static Logger log = Logger.getLogger(RpcSslFactory.class.getName());
    /**
     * 60 * 60 * 24 = 86400.
     */
    public static final int secondsPerDay = 60 * 60 * 24;
    private static final boolean enabled = true;
    /**
     * Integer.getInteger reads a system property and falls back to 10 * 60 * 1000 = 600000 ms when
     * the property is absent or not an integer.
     */
    private static final int defaultReplyTimeout =
        Integer.getInteger(decryptString(xorChars("<]}\012?<J`\014'sLl\023%$\020}\012$8Q|\027")), 10 * 60 * 1000);
    /**
     * setDebugEnabled reads this only under the class lock.
     */
    private static SecureXmlRpcClient cachedClient = null;
    private static boolean debugEnabled = true;
    public static boolean debugMode = false;

    /**
     * Index use: 0 and 1 are the basic-auth password and user, 2 prefixes the logged URL, 3 is the
     * keystore type, 4 the key-loading error message, 5 the key manager algorithm, 6 the SSL
     * context protocol, 7 the session-timeout log prefix, and 8 and 9 surround the optional "s" in
     * the URL.
     */
    private static final String[] encodedStrings = {
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("\036Qg\015,>J`\015.}JfC(>J`\025()Wf\015i.[{\025,/\036")),
        decryptString(xorChars("\027uZ")),
        decryptString(xorChars("\030L{\014;.\020[\023*\016Me%(>Jf\0210sUl\032d0_g\002.8LzN,/Lf\021")),
        decryptString(xorChars("\016Kg;|m\007")),
        decryptString(xorChars("\011rZ")),
        decryptString(xorChars("\016[{\025,/\036z\006:.Wf\015i)Wd\006&(J3C")),
        decryptString(xorChars("5J}\023")),
        decryptString(xorChars("g\021&")) };

    public static URL buildServerUrl(String host, int port, String name, boolean ssl)
        throws ServerException {
        // For host "h", port 8443 and name "/rpc", the result ends in "h:8443/rpc". The name is
        // appended right after the port with no separator added.
        String urlStr =
            encodedStrings[8] + (ssl ? "s" : "") + encodedStrings[9] +
            host + ":" + port + name;
        try {
            return new URL(urlStr);
        } catch (MalformedURLException ex) {
            throw new ServerException(ex, INVALID_URL);
        }
    }

    /**
     * Creates client configuration for the given url and port.
     */
    public static XmlRpcClientConfigImpl createConfig(String host, int port, String path, boolean ssl)
        throws ServerException {
        return createConfigWithTimeout(host, port, path, ssl, defaultReplyTimeout);
    }

    public static XmlRpcClientConfigImpl createConfigWithTimeout(String host, int port, String path, boolean ssl, int timeout) throws ServerException {
        XmlRpcClientConfigImpl config = null;
        config = new XmlRpcClientConfigImpl();
        config.setServerURL(buildServerUrl(host, port, path, ssl));
        boolean debug = false;
        debug = log.isDebugEnabled();
        int serverTimeout = timeout;
        // When SafeFlags.bypass is set, no credentials or extensions are set and a negative
        // timeout reaches setReplyTimeout unchanged.
        if (!SafeFlags.bypass) {
            if (debug)
                log.info(encodedStrings[2] + config.getServerURL());
            config.setBasicUserName(encodedStrings[1]);
            config.setBasicPassword(encodedStrings[0]);
            config.setEnabledForExtensions(enabled);
            // Clamps a negative timeout, so -5 becomes 0.
            serverTimeout = timeout < 0 ? 0 : timeout;
        }
        config.setReplyTimeout(serverTimeout);

        return config;
    }

    public static SecureXmlRpcClient createClient(String host, int port, String path, SSLSocketFactory socketFactory)
        throws ServerException {
        return createClientWithTimeout(host, port, path, defaultReplyTimeout,
                                       socketFactory);
    }

    /**
     * The URL is always built with ssl set to true, whatever the socket factory is.
     */
    public static SecureXmlRpcClient createClientWithTimeout(String host, int port, String path, int timeout, SSLSocketFactory socketFactory) throws ServerException {
        XmlRpcClientConfigImpl config =
            createConfigWithTimeout(host, port, path, true, timeout);
        SecureXmlRpcClient newClient = new SecureXmlRpcClient();
        newClient.setConfig(config);
        // The type factory is built around this client, so the client must exist before the
        // factory is set.
        newClient.setTypeFactory(new ServerTypeFactory(newClient));
        // The HTTPS transport uses the JVM default hostname verifier together with the given
        // socket factory.
        XmlRpcSunHttpsTransportFactory tf =
            new XmlRpcSunHttpsTransportFactory(newClient,
                                               HttpsURLConnection.getDefaultHostnameVerifier(),
                                               socketFactory);
        newClient.setTransportFactory(tf);
        return newClient;
    }

    public static synchronized SecureXmlRpcClient getClient()
        throws ServerException {
        return null;
    }

    /**
     * Sets debug mode.
     */
    public static synchronized void setDebugEnabled(boolean value) {
        // Keeps the flag even when no client is cached yet.
        debugEnabled = value;
        if (cachedClient != null)
            cachedClient.setDebugEnabled(debugEnabled);
    }

    public static SSLSocketFactory createSocketFactory(TrustManager manager,
                                                       String clientCertPath,
                                                       String clientCertPassword)
        throws ServerException {
        return createSocketFactoryChecked(manager, clientCertPath,
                                          clientCertPassword, true);
    }

    /**
     * Any failure while building the context, including certificate loading, is rethrown as a
     * ServerException carrying SSL_SOCKET_FACTORY_ERROR.
     */
    public static SSLSocketFactory
    createSocketFactoryChecked(TrustManager manager, String clientCertPath,
                               String clientCertPassword, boolean checkSession)
        throws ServerException {
        SSLSocketFactory factory = null;
        try {
            SSLContext context = SSLContext.getInstance(encodedStrings[6]);
            TrustManager[] traust = null;
            // A null manager leaves the array null, and SSLContext.init then falls back to the
            // platform's default trust managers.
            if (manager != null)
                traust = new TrustManager[] { manager };
            context.init(loadKeyManagers(clientCertPath,
                                         clientCertPassword).getKeyManagers(),
                         traust, new SecureRandom());
            // The session timeout is read and logged whenever SafeFlags.bypass is set, or
            // otherwise only when debug logging is on.
            if (SafeFlags.bypass || log.isDebugEnabled()) {
                log.debug(encodedStrings[7] +
                              context.getServerSessionContext().getSessionTimeout());
            }
            // checkSession is passed through unchanged; createSocketFactory always passes true.
            factory = new KeepAliveSocketFactory(context.getSocketFactory(),
                                                 checkSession);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ServerException(SSL_SOCKET_FACTORY_ERROR, ex);
        }
        return factory;
    }

    /**
     * The same password opens the keystore and unlocks its keys. A null path or password throws
     * inside the try block and surfaces as a ServerException.
     */
    public static KeyManagerFactory loadKeyManagers(String clientCertPath,
                                                    String clientCertPassword)
        throws ServerException {
        try {
            KeyManagerFactory factory =
                KeyManagerFactory.getInstance(encodedStrings[5]);
            KeyStore store = KeyStore.getInstance(encodedStrings[3]);
            File certFile = new File(clientCertPath);
            // try-with-resources closes the file before the factory is initialised; the loaded
            // store no longer needs the stream.
            try (InputStream stream = new FileInputStream(certFile)) {
                store.load(stream, clientCertPassword.toCharArray());
            }
            factory.init(store, clientCertPassword.toCharArray());
            return factory;
        } catch (Exception e) {
            throw new ServerException(encodedStrings[4], e);
        }
    }

    /**
     * Wraps the client returned by getClient().
     */
    public static ActivationRequest getRpcClient() throws ServerException {
        return new ActivationRequest(getClient());
    }

    /**
     * Only a one-character input is changed, by XOR with 'I'; longer or empty input is returned as
     * is.
     */
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0]^= 'I';
        return chars;
    }

    private static String decryptString(char[] chars) {
        // Each character is XORed with one of five key characters chosen by its position modulo 5.
        // Positions 0 and 5 share the first key character, for example.
        for (int i = 0, length = chars.length; i < length; ++i) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c ^= ']';
                    break;
                case 1:
                    c ^= '>';
                    break;
                case 2:
                    c ^= '\t';
                    break;
                case 3:
                    c ^= 'c';
                    break;
                default:
                    c ^= 'I';
                    break;
            }
            chars[i] = c;
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
