/*
 * Runs AgentStandIn on a local port picked by the OS and talks to it over a real socket, as the
 * server's channel does. Each MasterMessage is framed as a four-byte big-endian length followed by
 * its protobuf bytes. The session runs in a fixed order: host status, signing a challenge, a final
 * Success, then a device list and a file listing. The agent reports on an 8 MiB ext4 image that
 * the test formats in a temporary directory. The in and out fields are shared by send and exchange
 * and only work while the test's socket is open.
 */
package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalralin.SystemTools;
import com.dalralin.backup.server.net.AuthProto;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.DeviceProto;
import com.dalralin.backup.server.net.MasterProto.MasterMessage;
import com.dalralin.backup.server.net.RestoreProto;
import com.google.protobuf.ByteString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * Drives the agent stand-in over a socket as the server's channel does: the
 * length-prefixed framing, the handshake with a challenge, a DeviceListRequest
 * and a FileListRequest.
 */
public class AgentStandInTest {
	/**
	 * Set once the test has connected. send and exchange read and write through these streams, so
	 * neither may be called before that.
	 */
	private DataInputStream in;
	private DataOutputStream out;

	private void send(MasterMessage.Builder m) throws Exception {
		byte[] buf = m.build().toByteArray();
		// writeInt is big-endian, matching the readInt on the answer side. If the length and body
		// went out of order, the peer would read body bytes as a length.
		out.writeInt(buf.length);
		out.write(buf);
	}

	private MasterMessage exchange(MasterMessage.Builder m) throws Exception {
		send(m);
		// Reads exactly one framed reply. readFully blocks until every announced byte arrives, so
		// exchange is only for requests the agent answers.
		byte[] answer = new byte[in.readInt()];
		in.readFully(answer);
		return MasterMessage.newBuilder().mergeFrom(answer).build();
	}

	@Test
	public void handshakeDevicesAndFileList() throws Exception {
		File dir = Files.createTempDirectory("agent").toFile();
		File image = new File(dir, "vol.img");
		// The -F flag lets mkfs.ext4 format a plain file. A block size of 4096 over 8M gives the
		// 2048 blocks asserted below, and ^64bit turns that feature off.
		SystemTools.run("mkfs.ext4", "-q", "-F", "-O", "^64bit", "-b", "4096", image.getPath(), "8M");
		Properties p = new Properties();
		// The test never creates this file, yet the listing at the end expects agent-key.pem, so
		// the agent writes its key at this path.
		p.setProperty("agent.key", new File(dir, "agent-key.pem").getPath());
		p.setProperty("agent.volumes", image.getPath());
		AgentStandIn agent = new AgentStandIn(p);
		try (ServerSocket ss = new ServerSocket(0)) {
			// serve blocks on the listening socket, so it gets its own thread while this thread
			// plays the server side.
			new Thread(() -> agent.serve(ss)).start();
			try (Socket s = new Socket("127.0.0.1", ss.getLocalPort())) {
				in = new DataInputStream(s.getInputStream());
				out = new DataOutputStream(s.getOutputStream());

				// HostStatusInfo carries an empty version and hostInit false. The reply is
				// AgentStatusInfo, holding the agent's OS flags and its PEM public key.
				AuthProto.AgentStatusInfo status = exchange(MasterMessage.newBuilder().setHostStatusInfo(
						AuthProto.HostStatusInfo.newBuilder().setVersion(CommonProto.SystemVersionInfo.newBuilder())
								.setHostInit(false))).getAgentStatusInfo();
				assertEquals(CommonProto.SystemVersionInfo.OsFlags.Linux, status.getVersion().getOsFlags());
				// Strips the PEM armour lines and all whitespace, leaving only the base64 body
				// that X509EncodedKeySpec expects once decoded.
				String b64 = status.getPublicKey().replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
				PublicKey key = KeyFactory.getInstance("RSA")
						.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(b64)));
				byte[] challenge = "twenty bytes, random".getBytes();
				// A Success that carries a challengeRequest asks the agent to sign those bytes.
				// The signature comes back in challengeResponse.
				AuthProto.AuthResponse signed = exchange(MasterMessage.newBuilder().setAuthResponse(
						AuthProto.AuthResponse.newBuilder().setStatus(AuthProto.AuthResponse.AuthStatus.Success)
								.setChallengeRequest(ByteString.copyFrom(challenge)))).getAuthResponse();
				// If SHA1withRSA verifies against the advertised key, the agent signed with the
				// matching private key.
				Signature sig = Signature.getInstance("SHA1withRSA");
				sig.initVerify(key);
				sig.update(challenge);
				assertTrue(sig.verify(signed.getChallengeResponse().toByteArray()));

				// A Success without a challenge ends the handshake. No reply is read for it, so
				// the next frame read must be the device list.
				send(MasterMessage.newBuilder().setAuthResponse(
						AuthProto.AuthResponse.newBuilder().setStatus(AuthProto.AuthResponse.AuthStatus.Success)));
				DeviceProto.DeviceList devices = exchange(
						MasterMessage.newBuilder().setDevicesRequest(DeviceProto.RequestDevices.newBuilder())).getDeviceList();
				DeviceProto.DeviceInfo vol = devices.getDevices(0);
				assertEquals(DeviceProto.ContentType.ContentExt3, vol.getContentType());
				// 8 << 20 is 8 MiB, the size given to mkfs. Blocks of 4096 bytes over that size
				// make 2048.
				assertEquals(8 << 20, vol.getDeviceSize());
				assertEquals(4096, vol.getFilesystem().getBlockSize());
				assertEquals(2048, vol.getFilesystem().getNumBlocks());
				assertTrue(vol.getFilesystem().getNumAllocatedBlocks() > 0);
				assertEquals("/", vol.getFilesystem().getMountPoints(0));

				RestoreProto.FileInfoCollection files = exchange(MasterMessage.newBuilder().setFileListRequest(
						RestoreProto.FileListRequest.newBuilder().setParentDirectory(dir.getPath()))).getFileList();
				List<String> names = new ArrayList<String>();
				for (RestoreProto.FileInfo f : files.getFilesList()) {
					names.add(f.getFilePath());
				}
				// isEnd true means the whole listing came in this single FileInfoCollection.
				assertTrue(files.getIsEnd());
				assertTrue(names.contains("vol.img") && names.contains("agent-key.pem"));
			}
		} finally {
			// Deletes the directory, with the image and key, whether the assertions passed or not.
			new ProcessBuilder("rm", "-rf", dir.getPath()).start().waitFor();
		}
	}
}
