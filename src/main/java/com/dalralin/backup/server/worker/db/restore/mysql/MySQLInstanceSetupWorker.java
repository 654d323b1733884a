/*
 * Asks a remote agent over an AgentChannel to start a MySQL instance for a restore, and keeps the
 * identifier the agent returns. The constructor takes a MySQLInstanceSetupSpec holding
 * credentials, directory layout, InnoDB settings, server version and ports. run opens the channel
 * if it is closed, reports a running status and calls sendRequest. sendRequest copies the spec
 * into a MySQLStartRestoreRequest, writes it inside a MasterMessage and reads one reply. The reply
 * is checked against REQUEST_OK, and instanceID is filled only when the reply carries a restore
 * ident.
 */
package com.dalralin.backup.server.worker.db.restore.mysql;

import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.net.RestoreProto;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.worker.AgentChannel;
import com.dalralin.backup.server.worker.AgentWorkerException;
import com.dalralin.backup.server.worker.BasicAgentWorker;
import com.dalralin.backup.server.worker.IAgentWorker;

import java.io.IOException;
import java.util.UUID;

import mazz.i18n.annotation.I18NMessage;

public class MySQLInstanceSetupWorker extends BasicAgentWorker {

	
	@I18NMessage("IO error encountered while sending setup request")
	public static final String IO_ERROR_ENCOUNTERED_WHILE_SENDING_SETUP_REQUEST
		= "Messages.Main.io-error-encountered-while-sending-setup-request";

	@I18NMessage("Sending setup request")
	public static final String SENDING_SETUP_REQUEST
			= "Messages.Main.sending-setup-request";
	
	/**
	 * Holds the values sendRequest copies one-to-one into the setup request. sendRequest reads
	 * every field, so the strings and the boxed portNumber need values before it runs;
	 * innodbFilePerTable is compared against "OFF" before it is used.
	 */
	public static class MySQLInstanceSetupSpec {
		protected String hostname;

		protected String password;
		protected String username;
		protected Integer portNumber;
		protected String baseDir;
		protected String dataDir;
		protected String tempDir;
		protected int innodbLogCount;
		protected int innodbLogFileSize;
		protected String innodbDataFilePath;
		protected String innodbFilePerTable;
		/**
		 * Together with minorVersion and versionRevision, this goes into the request as the major,
		 * minor and bugfix numbers.
		 */
		protected int majorVersion;
		protected int minorVersion;
		protected int versionRevision;
		/**
		 * Sent as origPort beside the new port, so the agent receives both the port the data came
		 * from and the one to listen on.
		 */
		protected int originalPort;

		public String getHostname() {
			return hostname;
		}

		public void setHostname(String hostname) {
			this.hostname = hostname;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public Integer getPortNumber() {
			return portNumber;
		}

		public void setPortNumber(Integer portNumber) {
			this.portNumber = portNumber;
		}

		public String getBaseDir() {
			return baseDir;
		}

		public void setBaseDir(String baseDir) {
			this.baseDir = baseDir;
		}

		public String getDataDir() {
			return dataDir;
		}

		public void setDataDir(String dataDir) {
			this.dataDir = dataDir;
		}

		public String getTempDir() {
			return tempDir;
		}

		public void setTempDir(String tempDir) {
			this.tempDir = tempDir;
		}

		public int getInnodbLogCount() {
			return innodbLogCount;
		}

		public void setInnodbLogCount(int innodbLogCount) {
			this.innodbLogCount = innodbLogCount;
		}

		public int getInnodbLogFileSize() {
			return innodbLogFileSize;
		}

		public void setInnodbLogFileSize(int innodbLogFileSize) {
			this.innodbLogFileSize = innodbLogFileSize;
		}

		public String getInnodbDataFilePath() {
			return innodbDataFilePath;
		}

		public void setInnodbDataFilePath(String innodbDataFilePath) {
			this.innodbDataFilePath = innodbDataFilePath;
		}

		public String getInnodbFilePerTable() {
			return innodbFilePerTable;
		}

		public void setInnodbFilePerTable(String innodbFilePerTable) {
			this.innodbFilePerTable = innodbFilePerTable;
		}

		public int getMajorVersion() {
			return majorVersion;
		}

		public void setMajorVersion(int majorVersion) {
			this.majorVersion = majorVersion;
		}

		public int getMinorVersion() {
			return minorVersion;
		}

		public void setMinorVersion(int minorVersion) {
			this.minorVersion = minorVersion;
		}

		public int getVersionRevision() {
			return versionRevision;
		}

		public void setVersionRevision(int versionRevision) {
			this.versionRevision = versionRevision;
		}

		public int getOriginalPort() {
			return originalPort;
		}

		public void setOriginalPort(int originalPort) {
			this.originalPort = originalPort;
		}
	}
	
	/**
	 * Only the three-argument constructor sets this, and sendRequest dereferences it.
	 */
	protected MySQLInstanceSetupSpec spec;
	
	/**
	 * Stays null until a reply to sendRequest carries a restore ident, so getInstanceID returns
	 * null before a successful request.
	 */
	protected UUID instanceID;
	
	/**
	 * Takes only a channel and sets no task context or spec.
	 */
	protected MySQLInstanceSetupWorker(AgentChannel channel) {
		super(channel);
	}

	public MySQLInstanceSetupWorker(TaskExecutionContext taskExecutionContext,
			AgentChannel channel) {
		super(taskExecutionContext, channel);
	}

	public MySQLInstanceSetupWorker(TaskExecutionContext taskExecutionContext,
			AgentChannel channel, MySQLInstanceSetupSpec spec) {
		super(taskExecutionContext, channel);
		this.spec = spec;
	}

	public UUID getInstanceID() {
		return this.instanceID;
	}
	
	@Override
	public void acceptMessage(MasterProto.MasterMessage message)
			throws AgentWorkerException, InterruptedException {}

	@Override
	public void fire() throws AgentWorkerException, InterruptedException {}

	@Override
	public IAgentWorker.WorkerState getWorkerState() {
		return null;
	}

	@Override
	public boolean requiresAuthentication() {
		return true;
	}
		
	/**
	 * Sends exactly one request and treats the next message read from the channel as its reply.
	 */
	public void sendRequest() throws AgentWorkerException, InterruptedException {
		
		try {
			RestoreProto.MySQLStartRestoreRequest.Builder builder = RestoreProto.MySQLStartRestoreRequest.newBuilder();
			
			builder.setBaseDir(this.spec.getBaseDir());
			builder.setDataDir(this.spec.getDataDir());
			builder.setTmpDir(this.spec.getTempDir());
			builder.setPassword(this.spec.getPassword());
			builder.setUsername(this.spec.getUsername());
			// the restored instance listens on the port the task connects to
			builder.setNewPort(this.spec.getPortNumber());
			builder.setInnodbDataFilePath(this.spec.getInnodbDataFilePath());
			builder.setInnodbLogFilesInGroup(this.spec.getInnodbLogCount());
			builder.setInnodbLogFileSize(this.spec.getInnodbLogFileSize());
			builder.setMysqlMajorVer(this.spec.getMajorVersion());
			builder.setMysqlMinorVer(this.spec.getMinorVersion());
			builder.setMysqlBugfixVer(this.spec.getVersionRevision());
			builder.setOrigPort(this.spec.getOriginalPort());
			
			// A value of "OFF" leaves the field unset in the request; any other value is sent as
			// given.
			String innodbFilePerTable = this.spec.getInnodbFilePerTable();
			if(!innodbFilePerTable.equals("OFF")){
				builder.setInnodbFilePerTable(innodbFilePerTable);
			}
			
			MasterProto.MasterMessage.Builder mmb = MasterProto.MasterMessage.newBuilder();
			mmb.setMysqlStartRestoreRequest(builder);
			getChannel().write(mmb.build());
			
			// The read blocks for the agent's answer, so this call completes the request/reply
			// pair started by the write above.
			MasterProto.MasterMessage response = _channel.read();
			exceptionIfNotExpectedCommandResponse(response, CommonProto.CommandResponse.eResponse.REQUEST_OK);
			// UUID.fromString throws IllegalArgumentException for a badly formed string, and that
			// exception is not turned into an AgentWorkerException by the catch below.
			if(response.hasMysqlRestoreIdent()) {
				this.instanceID = UUID.fromString(response.getMysqlRestoreIdent().getUuid());
			}
			
						
		}catch(IOException e){
			throw new AgentWorkerException(e, IO_ERROR_ENCOUNTERED_WHILE_SENDING_SETUP_REQUEST);
		}
		
	}

	@Override
	public void run() throws AgentWorkerException, InterruptedException {
		// Opening the channel first means sendRequest can write immediately, whether this worker
		// or an earlier one used the channel.
		_channel.openIfClosed();
		setRunningStatus(SENDING_SETUP_REQUEST);
		sendRequest();
	}
	
	
}
