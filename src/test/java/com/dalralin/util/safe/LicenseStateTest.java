/*
 * Makes one temporary config directory holding a new server key pair and prepares SafeRunner's
 * services once for the class. Through LicenseManager, ActivationManager and UIInsulator, it then
 * checks that a server with no licence stays unlicensed and that a made-up licence file, an online
 * activation and a manual activation are all refused. It also checks that the server key loads
 * back from its PEM file and from its passphrase-sealed form. Tests that change shared state undo
 * it in finally blocks, since the JVM-wide singletons carry it across tests and JUnit 4 guarantees
 * no method order.
 */
package com.dalralin.util.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.Security;

import javax.net.ssl.SSLSocketFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalralin.GlobalUtil;
import com.dalralin.backup.server.ServerControl;
import com.dalralin.backup.server.facade.ServerException;
import com.dalralin.util.key.Activation;
import com.dalralin.util.misc.UIInsulator;
import com.sun.net.httpserver.HttpsServer;

import licenseserver.LicenseServerStandIn;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The licence state of a server without licence, and activations that must be refused.
 * One class: LicenseManager, ActivationManager and GlobalUtil.configDir are JVM-wide.
 */
public class LicenseStateTest {

    private static final TemporaryFolder tmp = new TemporaryFolder();
    private static File configDir;
    private static KeyPair serverKeys;

    @BeforeClass
    public static void setUp() throws Exception {
        Security.addProvider(new BouncyCastleProvider()); // as Main does
        tmp.create();
        configDir = tmp.getRoot();
        GlobalUtil.configDir = configDir.getAbsolutePath();
        // The key file is written into configDir; serverKeyPairSurvivesSaveAndLoad reads it back
        // under ServerControl.PRIVATE_KEY_FILE_NAME.
        serverKeys = ServerControl.initializePrivateKeyFile(configDir);
        SafeRunner.prepareServices();
    }

    @AfterClass
    public static void tearDown() {
        tmp.delete();
    }

    @Test
    public void noLicenceFileLeavesServerUnlicensed() throws Exception {
        // With no license.key, validation must pass without throwing, unlike the made-up file
        // case.
        SafeRunner.validateServices();
        LicenseManager license = LicenseManager.getExistingInstance();
        assertFalse(license.isLicenseFilePresent());
        assertFalse(license.isActive());
        UIInsulator ui = UIInsulator.getInstance();
        assertFalse(ui.isValid());
        assertFalse(ui.isTrial());
        assertFalse(ui.isStandardEdition() || ui.isAdvancedEdition() || ui.isEnterpriseEdition());
        // The count is boxed, so the expected value is boxed too and compared with equals.
        assertEquals(Integer.valueOf(0), ui.getLicenseAgentCount());
        assertEquals(0, ActivationManager.getInstance().getActivationCount());
    }

    @Test
    public void madeUpLicenceFileIsRefused() throws Exception {
        File key = new File(configDir, "license.key");
        // A short byte run that is no valid licence: reload must see the file as present but not
        // activate it.
        Files.write(key.toPath(), new byte[] { (byte) 0xec, (byte) 0xec, (byte) 0xf7, (byte) 0xf9, 0, 1, 1, 0, 1, 2, 3 });
        LicenseManager license = LicenseManager.getExistingInstance();
        try {
            license.reload();
            assertTrue(license.isLicenseFilePresent());
            assertFalse(license.isActive());
            // This must throw ServerException with licenseFileUnreadableMessage; reaching fail
            // means the file was accepted.
            SafeRunner.validateServices();
            fail("unreadable licence accepted");
        } catch (ServerException expected) {
            assertEquals(SafeRunner.licenseFileUnreadableMessage, expected.getMsgKey());
        } finally {
            // The file is removed and the licence reloaded, so later tests see the no-licence
            // state again in the shared LicenseManager.
            key.delete();
            license.reload();
        }
    }

    @Test
    public void onlineActivationIsRefused() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back and passed on through
        // activation.host and activation.port.
        HttpsServer server = LicenseServerStandIn.start(0);
        int port = server.getAddress().getPort();
        System.setProperty("activation.host", "localhost");
        System.setProperty("activation.port", Integer.toString(port));
        try {
            // the licence server's XML-RPC interface, as ActivationClient calls it
            String keystore = new File(configDir, "client.keystore").getPath();
            // The client certificate is made from serverKeys and stored under the password the
            // socket factory then uses.
            CertificateKeyStore.writeCertificateWithPassword("client", keystore, serverKeys, "secret");
            SSLSocketFactory sockets = RpcSslFactory.createSocketFactory(new PinnedKeyTrustManager(0, null), keystore, "secret");
            ActivationRequest request = new ActivationRequest(RpcSslFactory.createClient("localhost", port, "/xmlrpc", sockets));
            Activation activation = (Activation) request.send(Activation.class);
            try {
                activation.activateV3("00000000-0000-0000-0000-000000000001", HardwareId.getId(), serverKeys.getPublic(),
                        "KEY-1", 65793L, "CDP Server", 1L);
                fail("activation accepted");
            } catch (RuntimeException refused) { // the proxy's ServerException, undeclared by activateV3
                // The refusal arrives wrapped, so its root cause's message is compared with the
                // server's REFUSAL text.
                assertEquals(LicenseServerStandIn.REFUSAL, LicenseActivator.getRootCauseMessage(refused));
            }

            // through the UI: refused, reported, and nothing activated
            try {
                // The same refusal taken through UIInsulator must surface as ServerException with
                // activationFailedMessage.
                UIInsulator.getInstance().runActivation("KEY-1", "test", UIInsulator.getInstance().getServerProductCode());
                fail("activation accepted");
            } catch (ServerException refused) {
                assertEquals(LicenseActivator.activationFailedMessage, refused.getMsgKey());
            }
            // After both refusals, no activation may be recorded.
            assertFalse(ActivationManager.getInstance().isValid());
            assertFalse(UIInsulator.getInstance().isValid());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void manualActivationWithMadeUpDataIsRejected() throws Exception {
        try {
            // Arbitrary UTF-8 bytes that are no activation: they must be refused with
            // ACTIVATION_NOT_ACCEPTED and leave both managers inactive.
            UIInsulator.getInstance().manualActivation("activation please".getBytes("UTF-8"));
            fail("made-up activation accepted");
        } catch (UIInsulator.UIInsulatorException expected) {
            assertEquals(UIInsulator.ACTIVATION_NOT_ACCEPTED, expected.getMsgKey());
        }
        assertFalse(ActivationManager.getInstance().isActive());
        assertFalse(LicenseManager.getExistingInstance().isActive());
    }

    @Test
    public void serverKeyPairSurvivesSaveAndLoad() throws Exception {
        String pem = new String(Files.readAllBytes(new File(configDir, ServerControl.PRIVATE_KEY_FILE_NAME).toPath()), "UTF-8");
        // Both halves parsed from the PEM file must equal the pair setUp made in memory.
        KeyPair loaded = RsaKeys.parsePkcs8KeyPair(pem);
        assertEquals(serverKeys.getPublic(), loaded.getPublic());
        assertEquals(serverKeys.getPrivate(), loaded.getPrivate());

        // Only the private key is sealed, so the matching public key shows that decryptKeyPair
        // rebuilds it from the private key.
        byte[] sealed = RsaKeys.encryptPrivateKey(loaded.getPrivate(), "pass".toCharArray());
        assertEquals(serverKeys.getPublic(), RsaKeys.decryptKeyPair(sealed, "pass".toCharArray()).getPublic());
        try {
            // A wrong passphrase must raise ActivationException; the empty catch is the passing
            // path.
            RsaKeys.decryptKeyPair(sealed, "wrong".toCharArray());
            fail("wrong passphrase accepted");
        } catch (ActivationException expected) {
        }
    }
}
