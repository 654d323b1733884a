package com.dalralin.backup.server;

import com.dalralin.util.safe.ActivationException;
import com.dalralin.util.safe.RsaKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyPair;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * The server's own RSA key pair, kept as a PKCS#8 PEM file in the configuration directory.
 */
public class ServerControl {
    private static final Logger logger = LoggerFactory.getLogger(ServerControl.class);

    @I18NMessage("Created the server key pair in {0}")
    public static final String MSG_KEY_PAIR_CREATED = "Messages.ServerControl.key-pair-created";

    @I18NMessage("Could not write the server key file {0}")
    public static final String ERROR_WRITING_KEY_FILE = "Errors.ServerControl.could-not-write-key-file";

    /** The private key file's name in the configuration directory. */
    public static final String PRIVATE_KEY_FILE_NAME = "server.key";

    /**
     * Creates the server's key pair in the configuration directory unless it is there, points
     * RsaKeys.loadKeyPair at it (the RsaKeys.KEY_PATH_PROPERTY system property) and loads it.
     */
    public static KeyPair initializePrivateKeyFile(File configDir) throws ActivationException {
        File keyFile = new File(configDir, PRIVATE_KEY_FILE_NAME);
        if (!keyFile.exists()) {
            KeyPair keyPair = RsaKeys.generateDefaultKeyPair();
            OutputStream os = null;
            try {
                os = new FileOutputStream(keyFile);
                os.write(RsaKeys.encodePkcs8Pem(keyPair.getPrivate()).getBytes(RsaKeys.DEFAULT_ENCODING));
            } catch (IOException e) {
                throw new ActivationException(e, ERROR_WRITING_KEY_FILE, keyFile.getAbsolutePath());
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            logger.info(MSG_KEY_PAIR_CREATED, keyFile.getAbsolutePath());
        }
        System.setProperty(RsaKeys.KEY_PATH_PROPERTY, keyFile.getAbsolutePath());
        return RsaKeys.loadKeyPair();
    }
}
