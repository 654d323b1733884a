package com.dalralin.util.safe;

import com.dalralin.GlobalUtil;
import com.dalralin.backup.server.facade.ServerException;
import com.dalralin.util.key.Activation;

import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SignatureException;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * License activation client. Sends activation requests over SSL and makes sure a client SSL certificate is available.
 */
public class ActivationClient {

    protected static Logger logger = LoggerFactory.getLogger(ActivationClient.class);

    /* Client configuration */
    public static final String defaultHost = unmask("");

    public static final int defaultPort = 443;

    public static final String configFileName = unmask("");

    public static final String certFileName = unmask("");

    public static final String keyFileName = unmask("");

    private static final String keyPassword = unmask("");

    @I18NMessage("License Activation Client: SSL Certificate verification was successful")
    public final static String msgVerified = unmask("");

    @I18NMessage("License Activation Client: SSL Certificate verification failed: Certificate and Private Key do not match")
    public final static String msgMismatch = unmask("");

    @I18NMessage("License Activation Client: Error loading SSL Certificate")
    public final static String msgLoadError = unmask("");

    @I18NMessage("License Activation Client: Generating Self-Signed SSL Certificate")
    public final static String msgGenerating = unmask("");

    @I18NMessage("License Activation Client: Error initializing SSL Certificate")
    public final static String msgInitError = unmask("");

    /* Internal data */

    /**
     * Source from which the client key pair is parsed.
     */
    private static final String keyAlias = unmask("");

    private static ActivationClient instance;

    private static volatile boolean initialized = false;

    public static boolean debugMode;

    private static final String[] STRINGS = { unmask(""), unmask(""), unmask(""), unmask("") };

    /* Methods */

    private ActivationClient() {
    }

    /**
     * Sends an activation request and returns the response as an activation object.
     * 
     * @return the activation returned by the server
     * @throws ServerException
     * @throws ActivationException
     */
    public Activation activate() throws ServerException, ActivationException {
        ensureCertificate();
        ActivationRequest activationProxy = new ActivationRequest(RpcSslFactory.createClient(getHost(), getPort(), STRINGS[1],
                RpcSslFactory.createSocketFactory(new PinnedKeyTrustManager(0, loadPublicKey()), getConfigFilePath(), keyPassword)));
        // Send message
        activationProxy.setType(1);
        return (Activation) activationProxy.send(Activation.class);
    }

    /* Static utility methods */

    /**
     * Returns the shared instance of the activation client.
     * 
     * @return the service client instance
     */
    public static ActivationClient getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Holds the singleton instance.
     */
    public static class InstanceHolder {

        public static ActivationClient instance = new ActivationClient();

        public static boolean enabled;
    }

    /**
     * Ensures that a valid certificate is loaded, overwrites the file as necessary for initialization.
     */
    public static void ensureCertificate() {
        // Only the first call checks the certificate, unless RsaKeys.isDebug is set
        boolean wasInitialized = initialized;
        if (!RsaKeys.isDebug) {
            if (wasInitialized) {
                return;
            }
            initialized = true;
            wasInitialized = false;
        }
        // Verify the existing certificate; regenerate it if verification fails
        boolean requiresWrite = wasInitialized;
        try {
            CertificateKeyStore.verifyKeyStoreEntry(certFileName, getConfigFilePath(), keyPassword);
        } catch (Exception e) {
            logger.warn(e, msgMismatch);
            requiresWrite = true;
        }
        if (requiresWrite) {
            try {
                KeyPair keyPair = null;
                logger.warn(msgGenerating);
                keyPair = RsaKeys.parsePkcs8KeyPair(keyAlias);
                CertificateKeyStore.writeCertificateWithPassword(certFileName, getConfigFilePath(), keyPair, keyPassword);
            } catch (Exception e) {
                logger.error(e, msgInitError);
            }
        }
        // Verify
        try {
            CertificateKeyStore.verifyKeyStoreEntry(certFileName, getConfigFilePath(), keyPassword);
            logger.info(msgVerified);
        } catch (SignatureException e) {
            // Private and public key do not match
            logger.error(msgMismatch);
        } catch (Exception e) {
            logger.error(e, msgLoadError);
        }
    }

    public static String getHost() {
        return System.getProperty(STRINGS[2], defaultHost);
    }

    public static int getPort() {
        return Integer.getInteger(STRINGS[3], defaultPort);
    }

    public static PublicKey loadPublicKey() throws ActivationException {
        return RsaKeys.parsePublicKey(STRINGS[0]);
    }

    /**
     * @return the configFilePath
     */
    public static String getConfigFilePath() {
        return GlobalUtil.configDir + configFileName;
    }

    /**
     * Reverses the XOR masking applied to the embedded string literals.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
