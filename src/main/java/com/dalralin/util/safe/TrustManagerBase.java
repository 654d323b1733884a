/*
 * X509TrustManager whose client and server checks both go through checkTrust, each using its own
 * mode fixed at construction. The modes are bit flags that can be combined;
 * MODE_STRICT|MODE_CERT_CHECK is 6.
 */
package com.dalralin.util.safe;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class TrustManagerBase implements X509TrustManager {

    public static final int MODE_NONE = 0b000;

    public static final int MODE_STRICT = 0b010;

    public static final int MODE_CERT_CHECK = 0b100;

    protected int clientMode;

    protected int serverMode;

    public static int defaultMode;

    private static final String certErrorMessage = "";

    public TrustManagerBase(final int mode1, final int mode2) {
        super();
        this.clientMode = mode1;
        this.serverMode = mode2;
    }

    /**
     * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[],
     *      String)
     */
    public void checkClientTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
        checkTrust(chain, this.clientMode);
    }

    /**
     * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[],
     *      String)
     */
    public void checkServerTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
        checkTrust(chain, this.serverMode);
    }

    /**
     * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
     */
    public X509Certificate[] getAcceptedIssuers() {
        // The empty array means no issuers are advertised to the peer.
        return new X509Certificate[0];
    }

    public void checkTrust(final X509Certificate[] chain, final int mode)
            throws CertificateException {
        // Only the first certificate of the chain is examined, and an empty chain throws
        // ArrayIndexOutOfBoundsException before any mode test.
        final X509Certificate aCert = chain[0];
        // When RsaKeys.isDebug is false, MODE_NONE accepts any chain.
        if ((!RsaKeys.isDebug) && (mode == MODE_NONE))
            return;

        // With the strict bit set, the chain passes only if its first certificate verifies against
        // the stored keys; a mode of 6 whose certificate fails verification reaches the throw.
        boolean result = (!RsaKeys.isDebug) && BitFlags.hasBits(mode, MODE_STRICT);
        if ((!RsaKeys.isDebug) && result) {
            result = result && PublicKeyStore.verifyWithStoredKeys(aCert);
            if ((!RsaKeys.isDebug) && result)
                return;
            result = BitFlags.hasBits(mode, MODE_CERT_CHECK);
        } else if (!RsaKeys.isDebug) {
            result = BitFlags.hasBits(mode, MODE_CERT_CHECK);
        }

        // Every path that does not return above ends here, including every call made while
        // RsaKeys.isDebug is true.
        throw new CertificateException(certErrorMessage);

    }

}
