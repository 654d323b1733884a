package com.dalralin.util.safe;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Implements a pinned key trust manager.
 */
public class PinnedKeyTrustManager extends TrustManagerBase {

    PublicKey publicKey;

    public static boolean trustAll;

    public PinnedKeyTrustManager(int status, PublicKey publicKey) {
        super(status, 0);
        this.publicKey = publicKey;
    }

    /*
     * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        X509Certificate cert = chain[0];
        // The server certificate must carry the pinned key or be signed by it
        if (publicKey != null && !publicKey.equals(cert.getPublicKey())) {
            try {
                cert.verify(publicKey);
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
        }
    }

}
