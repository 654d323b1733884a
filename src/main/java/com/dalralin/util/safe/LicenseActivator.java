/*
 * Activates a license. It gets an Activation from the activation client and sends it the
 * configuration UUID, the hardware id, the stored RSA public key, the registration key and the
 * initial quantity. It writes the returned bytes to a file in the configuration directory while
 * holding the license manager lock, then refreshes the activation manager. Any failure during
 * activation is rethrown as a ServerException carrying the masked failure message. Static helpers
 * unmask the string constants and find the localized message of a matching cause in an exception
 * chain.
 */
package com.dalralin.util.safe;

import com.dalralin.GlobalUtil;
import com.dalralin.backup.server.facade.ServerException;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.key.Activation;
import com.dalralin.util.key.KeyException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class LicenseActivator {

    private static final Logger logger = LoggerFactory.getLogger(LicenseActivator.class);

    @I18NMessage("Activation Failed.")
    public static final String activationFailedMessage = unmask(" 2 \031!\026n\036\0370\000.!\023\022\0064;\0002\021/ X2\0064;\0002\021)=\030~\003!;\0326\001");

    /**
     * Returned by getLastMessage; activate clears it at the start of each call.
     */
    private static String lastMessage = "";


    /**
     * Masked values: index 0 is passed to activateV3, index 1 is the class-name suffix matched by
     * getRootCauseMessage, and index 2 is the activation file name.
     */
    private static final String[] strings = { unmask("&\004\002V\000\0002$\023!"), unmask("=->$#\006\005*\0256\0254;\031="), unmask("\004#&\037%\0044;\031=K$3\002") };

    // Reverses the XOR masking of the string constants.
    private static String unmask(String masked) {
        // Each char is XORed with a key chosen by its position modulo 5, so position 7 uses key 82
        // because 7 % 5 is 2. Applying the function twice returns the input, and interning lets
        // equal results share one String instance.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static String getLastMessage() {
        return lastMessage;
    }


    /**
     * Returns true only after the activation bytes are handled and the manager is refreshed; every
     * failure path throws, so it never returns false.
     */
    public boolean activate(String uuid, String registrationKey, long quantityInitial) throws ServerException {

        ActivationClient client = null;

        lastMessage = "";


        try {
            // The result of this first activate call is discarded; an ActivationException at this
            // stage becomes a ServerException with the failure message.
            client = ActivationClient.getInstance();
            client.activate();
        } catch (ActivationException e) {

            throw new ServerException(e, activationFailedMessage);
        }

        // The UUID is built outside both try blocks, so an exception from its constructor
        // propagates without being wrapped.
        UUID copyConfigUUID = new UUID(uuid);
        boolean activated = false;
        ActivationManager activationManager;
        try {
            Activation activation = ActivationClient.getInstance().activate();
            String hardwareId = HardwareId.getId();


            // 65793L and strings[0] are fixed arguments; the key pair comes from RsaKeys and only
            // its public half is sent.
            byte[] result = activation.activateV3(copyConfigUUID.toString(), hardwareId, RsaKeys.loadKeyPair().getPublic(), registrationKey, 65793L, strings[0], quantityInitial);


            // If activateV3 returned null, writeActivationFile writes nothing and activation still
            // counts as done.
            LicenseActivator.writeActivationFile(result);
        } catch (KeyException e) {

            // Every exception from the block, including a ServerException, is wrapped in a new
            // ServerException with the same failure message.
            throw new ServerException(e, activationFailedMessage);
        } catch (ServerException e) {

            throw new ServerException(e, activationFailedMessage);
        } catch (ActivationException e) {

            throw new ServerException(e, activationFailedMessage);
        } catch (Exception e) {

            throw new ServerException(e, activationFailedMessage);
        }

        activationManager = ActivationManager.getInstance();
        activationManager.refresh();
        activated = true;

        return activated;
    }

    /**
     * Walks the cause chain outward from e and returns the localized message of the first
     * throwable whose class name ends with strings[1]. Returns an empty string for null input or
     * when nothing matches, and returns null if the matching throwable has no message.
     */
    public static String getRootCauseMessage(Throwable e) {
        String message = "";
        if (e == null) {
            return message;
        }
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause.getClass().getName().endsWith(strings[1])) {

                if (cause != null)
                    message = cause.getLocalizedMessage();
                break;
            }
        }
        return message;
    }

    public static boolean activated = false;


    /**
     * Writes the bytes to the activation file in GlobalUtil.configDir and replaces any earlier
     * content; a null argument writes nothing. The LicenseManager lock is held for the whole write
     * and released in finally. Open and write failures propagate, and a failure on close is
     * ignored.
     */
    public static void writeActivationFile(byte[] encryptedActivation) throws IOException {
        if (encryptedActivation == null)
            return;
        File configDir = new File(GlobalUtil.configDir);

        File activationFile = new File(configDir, strings[2]);
        OutputStream os = null;
        LicenseManager.lock.lock();
        try {
            os = new FileOutputStream(activationFile);
            os.write(encryptedActivation);
        } finally {
            try {
                if (os != null)
                    os.close();
            } catch (IOException ignored) {
            }
            LicenseManager.lock.unlock();
        }
    }
}
