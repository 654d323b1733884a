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
    public static final String defaultHost = unmask("\015\011_/\016\011\011O:");

    public static final int defaultPort = 443;

    public static final String configFileName = unmask("N\007_:\013\027\007H'\015\017HW+\033\022\022S<\007");

    public static final String certFileName = unmask("\000\005H'\024\000\022U!\014");

    public static final String keyFileName = unmask("\000\005H'\024\000\022U!\014O\015Y7");

    private static final String keyPassword = unmask("\000\005H'\024\000\022U!\014");

    @I18NMessage("License Activation Client: SSL Certificate verification was successful")
    public final static String msgVerified = unmask(",\003O=\003\006\003O`#\002\022U8\003\025\017S !\015\017Y \026O\005Y<\026\010\000U-\003\025\003\0218\007\023\017Z'\007\005");

    @I18NMessage("License Activation Client: SSL Certificate verification failed: Certificate and Private Key do not match")
    public final static String msgMismatch = unmask("$\024N!\020\022H}-\026\010\020]:\013\016\010\177\"\013\004\010H`\001\004\024H'\004\010\005]:\007L\013U=\017\000\022_&");

    @I18NMessage("License Activation Client: Error loading SSL Certificate")
    public final static String msgLoadError = unmask("$\024N!\020\022H}-\026\010\020]:\013\016\010\177\"\013\004\010H`\001\004\024H'\004\010\005]:\007L\012S/\006L\003N<\015\023");

    @I18NMessage("License Activation Client: Generating Self-Signed SSL Certificate")
    public final static String msgGenerating = unmask(",\003O=\003\006\003O`#\002\022U8\003\025\017S !\015\017Y \026O\001Y \007\023\007H'\014\006K_+\020\025\017Z'\001\000\022Y");

    @I18NMessage("License Activation Client: Error initializing SSL Certificate")
    public final static String msgInitError = unmask("$\024N!\020\022H}-\026\010\020]:\013\016\010\177\"\013\004\010H`\001\004\024H'\004\010\005]:\007L\017R'\026L\003N<\015\023");

    /* Internal data */

    /**
     * Source from which the client key pair is parsed.
     */
    private static final String keyAlias = unmask("");

    private static ActivationClient instance;

    private static volatile boolean initialized = false;

    public static boolean debugMode;

    private static final String[] STRINGS = { unmask(""), unmask("N\036Q\"\020\021\005"), unmask("\000\005H'\024\000\022U!\014O\016S=\026"), unmask("\000\005H'\024\000\022U!\014O\026S<\026") };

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
