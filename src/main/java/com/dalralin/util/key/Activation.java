package com.dalralin.util.key;

import java.security.PublicKey;

/**
 * The licence server's XML-RPC interface (called through ActivationRequest's proxy).
 */
public interface Activation {

    /**
     * Activates a registration key for this server and returns the encrypted activation that
     * LicenseActivator writes to the activation file.
     */
    public byte[] activateV3(String uuid, String hardwareId, PublicKey publicKey, String registrationKey,
            long algorithm, String product, long quantity) throws KeyException;

    /**
     * Tells whether the licence of the key is expired.
     */
    public Expiration getExpiration(String key, String hardwareId, PublicKey publicKey) throws KeyException;
}
