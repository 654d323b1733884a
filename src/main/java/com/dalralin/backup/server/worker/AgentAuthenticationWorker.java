/*
 * Runs the server side of the agent handshake as a small state machine. fire sends the host status
 * with the server's public key, and acceptMessage routes each reply to acceptAgentStatus or
 * acceptChallengeResponse depending on the current state. The state field is shared by all steps
 * and advances only after a send succeeds; failure paths set it to Error before throwing, and
 * getWorkerState reports that. The stored key given to the constructor decides whether a challenge
 * round follows, and the getters expose what the agent reported so the caller can store or check
 * it. fire must run before replies arrive, because acceptMessage refuses every message while the
 * state is Inactive.
 */
package com.dalralin.backup.server.worker;

import com.google.protobuf.ByteString;
import com.dalralin.backup.server.net.AuthProto;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.util.safe.ActivationException;
import com.dalralin.util.safe.RsaKeys;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import mazz.i18n.annotation.I18NMessage;

/**
 * The handshake that opens every conversation with an agent. The server sends
 * its HostStatusInfo, the agent answers with its AgentStatusInfo (its OS, whether
 * it runs in recovery mode, its RSA public key). On first contact the agent's
 * key is taken as it is (the caller stores it); once a key is known the agent
 * must present that key and sign a random challenge with its private key.
 */
public class AgentAuthenticationWorker extends BasicAgentWorker {

	@I18NMessage("Unable to send authentication message to agent: {0}")
	public static final String UNABLE_TO_SEND_AUTH_MESSAGE = "Errors.Main.unable-to-send-auth-message-to-agent";
	@I18NMessage("Could not read the public key of the server or the agent")
	public static final String COULD_NOT_READ_PUBLIC_KEY = "Errors.Main.auth-could-not-read-public-key";
	@I18NMessage("The agent is not running in recovery mode, which this operation requires")
	public static final String AGENT_NOT_IN_RECOVERY_MODE = "Errors.Main.auth-agent-not-in-recovery-mode";
	@I18NMessage("The agent presented a public key that differs from the key stored for it")
	public static final String AGENT_KEY_DOES_NOT_MATCH = "Errors.Main.auth-agent-key-does-not-match";
	@I18NMessage("The agent failed to answer the authentication challenge")
	public static final String AGENT_FAILED_CHALLENGE = "Errors.Main.auth-agent-failed-challenge";
	@I18NMessage("The agent rejected the authentication ({0})")
	public static final String AGENT_REJECTED_AUTHENTICATION = "Errors.Main.auth-agent-rejected-authentication";

	/** Signs the challenge the server sends to an agent whose key it knows. */
	public static final String CHALLENGE_SIGNATURE_ALGORITHM = "SHA1withRSA";
	/**
	 * Number of random bytes in a challenge, filled by SecureRandom and later checked with
	 * CHALLENGE_SIGNATURE_ALGORITHM against the stored key.
	 */
	public static final int CHALLENGE_SIZE = 20;

	private enum AuthenticationState {
		Inactive, WaitingForAgentStatus, WaitingForChallengeResponse, Complete, Error
	}

	/**
	 * Moves Inactive to WaitingForAgentStatus in fire, then to Complete, or through
	 * WaitingForChallengeResponse to Complete, and to Error on any failure.
	 */
	private AuthenticationState state = AuthenticationState.Inactive;
	private boolean recoveryMode;
	private final boolean forceTokenAuth;
	private final BigInteger modulus;
	private final Long exponent;
	/**
	 * Filled from the agent's reported key as soon as it parses, so the getters return it even
	 * when the handshake is later rejected.
	 */
	private BigInteger retrievedModulus = null;
	private Long retrievedExponent = null;
	private CommonProto.SystemVersionInfo.OsFlags osType = CommonProto.SystemVersionInfo.OsFlags.Unknown;
	private byte[] challenge = null;

	public AgentAuthenticationWorker(AgentChannel channel, boolean recoveryMode, boolean forceTokenAuth,
			BigInteger modulus, Long exponent) {
		this(null, channel, recoveryMode, forceTokenAuth, modulus, exponent);
	}

	/**
	 * @param recoveryMode the mode assumed until the agent reports its own
	 * @param forceTokenAuth the agent must be in recovery mode (it has no stored key)
	 * @param modulus the agent's stored public key, null on first contact
	 * @param exponent the public exponent of the stored key
	 */
	public AgentAuthenticationWorker(TaskExecutionContext ctx, AgentChannel channel, boolean recoveryMode,
			boolean forceTokenAuth, BigInteger modulus, Long exponent) {
		super(ctx, channel);
		this.recoveryMode = recoveryMode;
		this.forceTokenAuth = forceTokenAuth;
		this.modulus = modulus;
		this.exponent = exponent;
	}

	public CommonProto.SystemVersionInfo.OsFlags getOsType() {
		return osType;
	}

	public boolean getRecoveryMode() {
		return recoveryMode;
	}

	public BigInteger getRetrievedModulus() {
		return retrievedModulus;
	}

	public Long getRetrievedExponent() {
		return retrievedExponent;
	}

	private boolean hasStoredKey() {
		return modulus != null && exponent != null;
	}

	@Override
	public void fire() throws AgentWorkerException, InterruptedException {
		AuthProto.HostStatusInfo.Builder hsi = AuthProto.HostStatusInfo.newBuilder();
		hsi.setVersion(CommonProto.SystemVersionInfo.newBuilder().build());
		// True only when no full stored key exists (modulus or exponent null), which marks the
		// handshake as a first contact.
		hsi.setHostInit(!hasStoredKey());
		try {
			// A key pair that cannot be loaded sets Error before throwing, so getWorkerState
			// reports the failure.
			hsi.setPublicKey(RsaKeys.encodePublicKeyPem(RsaKeys.loadKeyPair().getPublic()));
		} catch (ActivationException e) {
			state = AuthenticationState.Error;
			throw new AgentWorkerException(e, COULD_NOT_READ_PUBLIC_KEY);
		}
		send(MasterProto.MasterMessage.newBuilder().setHostStatusInfo(hsi.build()).build());
		// Reached only after send succeeds; send itself sets Error on an IOException.
		state = AuthenticationState.WaitingForAgentStatus;
	}

	@Override
	public void acceptMessage(MasterProto.MasterMessage msg) throws AgentWorkerException, InterruptedException {
		// State is set to Error before the handler, so if control returns here neither branch
		// below matches and the message is treated as unrecognized.
		if (msg.hasCommandResponse()) {
			state = AuthenticationState.Error;
			handleUnExpectedCommandResponse(msg);
		}
		// A message is accepted only when its content fits the current state; an AuthResponse
		// arriving while agent status is expected fails like an unknown message.
		if (state == AuthenticationState.WaitingForAgentStatus && msg.hasAgentStatusInfo()) {
			acceptAgentStatus(msg.getAgentStatusInfo());
		} else if (state == AuthenticationState.WaitingForChallengeResponse && msg.hasAuthResponse()) {
			acceptChallengeResponse(msg.getAuthResponse());
		} else {
			state = AuthenticationState.Error;
			unrecognizedMessageException();
		}
	}

	private void acceptAgentStatus(AuthProto.AgentStatusInfo info) throws AgentWorkerException, InterruptedException {
		// OS and recovery mode are recorded before the key is parsed, so they reflect the agent's
		// report even if the key is rejected.
		osType = info.getVersion().getOsFlags();
		recoveryMode = info.getRecoveryMode();
		PublicKey agentKey;
		try {
			agentKey = RsaKeys.parsePublicKey(info.getPublicKey());
			RSAPublicKeySpec spec = RsaKeys.getPublicKeySpec(agentKey);
			retrievedModulus = spec.getModulus();
			retrievedExponent = spec.getPublicExponent().longValue();
		} catch (ActivationException e) {
			reject(AuthProto.AuthResponse.AuthStatus.RejectedKey);
			throw new AgentWorkerException(e, COULD_NOT_READ_PUBLIC_KEY);
		}

		// With forced token authentication, a parseable key is still refused unless the agent
		// reports recovery mode.
		if (forceTokenAuth && !recoveryMode) {
			reject(AuthProto.AuthResponse.AuthStatus.Rejected);
			throw new AgentWorkerException(AGENT_NOT_IN_RECOVERY_MODE);
		}
		// Recovery mode or a missing stored key ends the handshake with no challenge; on first
		// contact (modulus null) the state becomes Complete and the caller reads the new key
		// through the getters.
		if (recoveryMode || !hasStoredKey()) {
			accept();
			return;
		}

		try {
			PublicKey storedKey = RsaKeys.createPublicKey(modulus, exponent);
			// Keys are compared by fingerprint, so a different key with a valid format is refused
			// as RejectedKey before any challenge is sent.
			if (!Arrays.equals(RsaKeys.computeFingerprint(storedKey), RsaKeys.computeFingerprint(agentKey))) {
				reject(AuthProto.AuthResponse.AuthStatus.RejectedKey);
				throw new AgentWorkerException(AGENT_KEY_DOES_NOT_MATCH);
			}
		} catch (ActivationException e) {
			reject(AuthProto.AuthResponse.AuthStatus.RejectedKey);
			throw new AgentWorkerException(e, COULD_NOT_READ_PUBLIC_KEY);
		}

		// The challenge is kept in a field because acceptChallengeResponse verifies the agent's
		// signature over these same bytes.
		challenge = new byte[CHALLENGE_SIZE];
		new SecureRandom().nextBytes(challenge);
		AuthProto.AuthResponse.Builder ar = AuthProto.AuthResponse.newBuilder();
		ar.setStatus(AuthProto.AuthResponse.AuthStatus.Success);
		// A Success status carrying a challenge request asks the agent to sign; the final accept
		// sends Success without one.
		ar.setChallengeRequest(ByteString.copyFrom(challenge));
		send(MasterProto.MasterMessage.newBuilder().setAuthResponse(ar.build()).build());
		state = AuthenticationState.WaitingForChallengeResponse;
	}

	private void acceptChallengeResponse(AuthProto.AuthResponse response) throws AgentWorkerException, InterruptedException {
		// A non-Success status from the agent ends in Error with the status name in the message,
		// and nothing is sent back.
		if (response.getStatus() != AuthProto.AuthResponse.AuthStatus.Success) {
			state = AuthenticationState.Error;
			throw new AgentWorkerException(AGENT_REJECTED_AUTHENTICATION, response.getStatus().name());
		}
		boolean verified = false;
		try {
			Signature sig = Signature.getInstance(CHALLENGE_SIGNATURE_ALGORITHM);
			// Verification uses the stored key, which earlier matched the presented key by
			// fingerprint.
			sig.initVerify(RsaKeys.createPublicKey(modulus, exponent));
			sig.update(challenge);
			// A reply without a challenge response counts as unverified, the same as a bad
			// signature.
			verified = response.hasChallengeResponse() && sig.verify(response.getChallengeResponse().toByteArray());
		} catch (GeneralSecurityException e) {
			verified = false;
		} catch (ActivationException e) {
			verified = false;
		}
		// Crypto errors and missing or wrong signatures all end here as a plain Rejected status.
		if (!verified) {
			reject(AuthProto.AuthResponse.AuthStatus.Rejected);
			throw new AgentWorkerException(AGENT_FAILED_CHALLENGE);
		}
		accept();
	}

	private void accept() throws AgentWorkerException, InterruptedException {
		AuthProto.AuthResponse.Builder ar = AuthProto.AuthResponse.newBuilder();
		ar.setStatus(AuthProto.AuthResponse.AuthStatus.Success);
		send(MasterProto.MasterMessage.newBuilder().setAuthResponse(ar.build()).build());
		state = AuthenticationState.Complete;
	}

	/**
	 * Sets Error before writing, so the state is correct even though a failed write is ignored
	 * here.
	 */
	private void reject(AuthProto.AuthResponse.AuthStatus status) throws InterruptedException {
		state = AuthenticationState.Error;
		AuthProto.AuthResponse.Builder ar = AuthProto.AuthResponse.newBuilder();
		ar.setStatus(status);
		try {
			getChannel().write(MasterProto.MasterMessage.newBuilder().setAuthResponse(ar.build()).build());
		} catch (IOException e) {
			// the refusal is reported by the exception that follows
		}
	}

	/**
	 * Used for messages whose loss must end the handshake; an IOException sets Error and carries
	 * the exception's localized text.
	 */
	private void send(MasterProto.MasterMessage msg) throws AgentWorkerException, InterruptedException {
		try {
			getChannel().write(msg);
		} catch (IOException e) {
			state = AuthenticationState.Error;
			throw new AgentWorkerException(e, UNABLE_TO_SEND_AUTH_MESSAGE, e.getLocalizedMessage());
		}
	}

	@Override
	public boolean requiresAuthentication() {
		return false;
	}

	@Override
	public WorkerState getWorkerState() {
		// Both waiting states map to PROCESSING.
		if (state == AuthenticationState.Inactive)
			return WorkerState.INACTIVE;
		if (state == AuthenticationState.Complete)
			return WorkerState.SUCCESS;
		if (state == AuthenticationState.Error)
			return WorkerState.ERROR;
		return WorkerState.PROCESSING;
	}
}
