/*
 * Creates an RSA key pair for the agent, and writes a second private key in PKCS#8 PEM to a
 * temporary file that the RsaKeys property points at. The nested Agent thread listens on a free
 * local port and accepts one connection. It reads the server's first message and answers with
 * status info: Linux OS flags, recovery mode false and its public key. If the next message asks
 * for a challenge, it returns a SHA1withRSA signature, altered on request, and reads one last
 * message. The tests drive AgentFacade or AgentAuthenticationWorker against that thread, then
 * check the last AuthResponse status that the server sent.
 */
package com.dalralin.backup.server.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.facade.AgentFacade;
import com.dalralin.backup.server.net.AuthProto;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.OMTestDatabase;
import com.dalralin.util.safe.RsaKeys;
import com.google.protobuf.ByteString;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

/** The handshake against a peer this test runs as the agent, on a local socket. */
public class AgentAuthenticationWorkerTest {

    /**
     * Shared by every Agent thread, so the modulus stored on first contact matches the key that
     * later signs the challenges.
     */
    private static KeyPair agentKeys;

    @BeforeClass
    public static void keys() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        agentKeys = gen.generateKeyPair();
        // the server's own key pair, where RsaKeys.loadKeyPair finds it
        File serverKey = File.createTempFile("server", ".key");
        serverKey.deleteOnExit();
        try (FileWriter w = new FileWriter(serverKey)) {
            // The server's key comes from a second generateKeyPair call, so its modulus differs
            // from the agent's. The second test relies on this to get a key that does not match.
            w.write(RsaKeys.encodePkcs8Pem(gen.generateKeyPair().getPrivate()));
        }
        // Setting the property here makes it apply to every test in the class.
        System.setProperty(RsaKeys.KEY_PATH_PROPERTY, serverKey.getPath());
    }

    /** The agent: answers the host status, signs the challenge (spoiled if asked), and records what the server sent. */
    private static class Agent extends Thread {
        final ServerSocket socket;
        final boolean spoilSignature;
        /**
         * Filled by the agent thread. lastStatus reads it after join.
         */
        final List<MasterProto.MasterMessage> received = new ArrayList<MasterProto.MasterMessage>();

        Agent(boolean spoilSignature) throws Exception {
            // Port 0 lets the system choose a free port, and the socket listens before the thread
            // starts, so a worker can connect at once.
            this.socket = new ServerSocket(0);
            this.spoilSignature = spoilSignature;
            start();
        }

        SocketWorkerChannel channel() {
            return new SocketWorkerChannel(new com.dalralin.backup.server.om.entity.Agent("127.0.0.1", socket.getLocalPort()));
        }

        /**
         * Each message is framed as a 4-byte big-endian length, from DataOutputStream.writeInt,
         * followed by the protobuf bytes.
         */
        private void send(DataOutputStream out, MasterProto.MasterMessage msg) throws Exception {
            byte[] bytes = msg.toByteArray();
            out.writeInt(bytes.length);
            out.write(bytes);
        }

        /**
         * Reads the same length-prefixed framing and records every message, so the tests can
         * inspect what the server sent.
         */
        private MasterProto.MasterMessage read(DataInputStream in) throws Exception {
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            MasterProto.MasterMessage msg = MasterProto.MasterMessage.parseFrom(bytes);
            received.add(msg);
            return msg;
        }

        @Override
        public void run() {
            try (Socket s = socket.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                read(in);
                send(out, MasterProto.MasterMessage.newBuilder().setAgentStatusInfo(AuthProto.AgentStatusInfo.newBuilder()
                        .setVersion(CommonProto.SystemVersionInfo.newBuilder().setOsFlags(CommonProto.SystemVersionInfo.OsFlags.Linux))
                        .setRecoveryMode(false).setPublicKey(RsaKeys.encodePublicKeyPem(agentKeys.getPublic()))).build());
                AuthProto.AuthResponse answer = read(in).getAuthResponse();
                // The signing step runs only when the server asks for a challenge, so an answer
                // without a challenge request ends the exchange after one more read attempt.
                if (answer.hasChallengeRequest()) {
                    Signature sig = Signature.getInstance("SHA1withRSA");
                    sig.initSign(agentKeys.getPrivate());
                    sig.update(answer.getChallengeRequest().toByteArray());
                    byte[] signed = sig.sign();
                    if (spoilSignature)
                        signed[0] ^= 1;
                    send(out, MasterProto.MasterMessage.newBuilder().setAuthResponse(AuthProto.AuthResponse.newBuilder()
                            .setStatus(AuthProto.AuthResponse.AuthStatus.Success).setChallengeResponse(ByteString.copyFrom(signed))).build());
                    // This last read collects the server's verdict on the signed challenge.
                    read(in);
                }
            } catch (Exception e) {
                // the server closed the connection
            }
        }

        /**
         * Waits up to 10 seconds for the thread, then closes the listening socket. With no message
         * recorded, get(-1) throws IndexOutOfBoundsException.
         */
        AuthProto.AuthResponse.AuthStatus lastStatus() throws Exception {
            join(10000);
            socket.close();
            return received.get(received.size() - 1).getAuthResponse().getStatus();
        }
    }

    /** AgentFacade as the web UI calls it: the first contact stores the agent's key, the next must prove it holds it. */
    @Test
    public void firstContactStoresTheKeyThenTheChallengeMustBeAnswered() throws Exception {
        // Only this test stores an agent entity, so only this test starts the OM database.
        OMTestDatabase.start();
        Agent agent = new Agent(false);
        com.dalralin.backup.server.om.entity.Agent stored = new com.dalralin.backup.server.om.entity.Agent("127.0.0.1", agent.socket.getLocalPort());
        stored.setDescription("agent stand-in");
        EntityManagerFacade.persist(stored);
        assertEquals(com.dalralin.backup.server.om.entity.Agent.AgentOSType.LINUX, AgentFacade.getOSTypeFromAgent(stored));
        // On first contact the host status sent to the agent has hostInit set, and the key is
        // taken without a challenge.
        assertTrue(agent.received.get(0).getHostStatusInfo().getHostInit());
        assertEquals(AuthProto.AuthResponse.AuthStatus.Success, agent.lastStatus());
        stored = EntityManagerFacade.find(com.dalralin.backup.server.om.entity.Agent.class, stored.getId());
        // The modulus stored for the agent must equal the modulus of the key the agent sent.
        assertEquals(((RSAPublicKey) agentKeys.getPublic()).getModulus(), stored.getModulus());

        // Each Agent thread accepts a single connection, so a new one is started and the stored
        // entity's port is moved to it.
        agent = new Agent(false);
        stored.setPortNumber(agent.socket.getLocalPort());
        AgentFacade.getOSTypeFromAgent(stored);
        // With a key now stored, hostInit is false and the second message carries a challenge
        // request.
        assertFalse(agent.received.get(0).getHostStatusInfo().getHostInit());
        assertTrue(agent.received.get(1).getAuthResponse().hasChallengeRequest());
        assertEquals(AuthProto.AuthResponse.AuthStatus.Success, agent.lastStatus());

        agent = new Agent(true);
        try {
            // The worker is run directly with the stored modulus and exponent, against an agent
            // whose signature is altered.
            new AgentAuthenticationWorker(agent.channel(), false, false, stored.getModulus(), stored.getPublicExponent()).run();
            fail("a wrong challenge answer was accepted");
        } catch (AgentWorkerException e) {
            assertEquals(AgentAuthenticationWorker.AGENT_FAILED_CHALLENGE, e.getMsgKey());
        }
        assertEquals(AuthProto.AuthResponse.AuthStatus.Rejected, agent.lastStatus());
    }

    @Test
    public void anotherKeyAndAMissingRecoveryModeAreRefused() throws Exception {
        Agent agent = new Agent(false);
        // loadKeyPair reads the server's key from the property set in keys(). 65537 is the usual
        // RSA public exponent, and the JDK's RSA generator uses it by default.
        BigInteger otherModulus = ((RSAPublicKey) RsaKeys.loadKeyPair().getPublic()).getModulus();
        try {
            new AgentAuthenticationWorker(agent.channel(), false, false, otherModulus, 65537L).run();
            fail("another key was accepted");
        } catch (AgentWorkerException e) {
            assertEquals(AgentAuthenticationWorker.AGENT_KEY_DOES_NOT_MATCH, e.getMsgKey());
        }
        assertEquals(AuthProto.AuthResponse.AuthStatus.RejectedKey, agent.lastStatus());

        agent = new Agent(false);
        try {
            // No key is passed here, and the agent reports recovery mode false.
            new AgentAuthenticationWorker(agent.channel(), false, true, null, null).run();
            fail("an agent out of recovery mode was accepted");
        } catch (AgentWorkerException e) {
            assertEquals(AgentAuthenticationWorker.AGENT_NOT_IN_RECOVERY_MODE, e.getMsgKey());
        }
        assertEquals(AuthProto.AuthResponse.AuthStatus.Rejected, agent.lastStatus());
    }
}
