/*
 * Builds and sends one HTML e-mail described by an EmailSpec stored on the task instance. run
 * calls setUp and then performEmailTask. That method reads the spec, publishes an EmailStats
 * object into the context data, takes the sender address and SMTP host from the server properties,
 * adds the recipients, composes the body and sends it. Any failing step records an error alert and
 * returns early. The finally block in run turns a non-null alert into the ERROR state and
 * otherwise sets FINISHED.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.pojo.TaskInstance;
import com.dalralin.backup.server.om.task.Task;
import com.dalralin.util.LocalizedException;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

public class EmailTask extends BaseTask implements Task {
	private static final long serialVersionUID = 1L;
	private final static Logger logger = LoggerFactory.getLogger(EmailTask.class);

	// i18n messages
	@I18NMessage("Email notification failed")
	public static final String EMAIL_NOTIFICATION_FAILED = "Alerts.Main.email-notification-failed";
	
	@I18NMessage("Error encountered sending e-mail report")
	public static final String ERROR_ENCOUNTERED_SENDING_EMAIL_REPORT = "Errors.Main.error_encountered_sending_email_report";
	@I18NMessage("Error encountered reading e-mail SMTP host or from from property file")
	public static final String ERROR_ENCOUNTERED_READING_EMAIL_PARMS_FROM_PROPERTY_FILE = "Errors.Main.error_encountered_reading_email_parms_from_property_file";
	@I18NMessage("Error encountered setting e-mail from address")
	public static final String ERROR_ENCOUNTERED_SETTING_EMAIL_FROM_ADDRESS = "Errors.Main.error_encountered_setting_email_from_address";
	@I18NMessage("Error encountered setting e-mail message")
	public static final String ERROR_ENCOUNTERED_SETTING_EMAIL_MESSAGE = "Errors.Main.error_encountered_setting_email_message";
	@I18NMessage("Error encountered adding e-mail addressee")
	public static final String ERROR_ENCOUNTERED_ADDING_EMAIL_ADDRESSEE = "Errors.Main.error_encountered_adding_email_addressee";
		
	// props
	private TaskInstance emailTaskInstance;
	private EmailSpec emailSpec;
	/**
	 * Stays null unless a step of performEmailTask fails; its nullness alone picks the final task
	 * state.
	 */
	private AppendedAlertData emailErrorAlert;
	protected EmailStats emailStats;

	public EmailTask(final TaskExecutionContext ctx) {
		super(ctx);
		this.emailTaskInstance = ctx.getTaskInstance();
	}

	public TaskInstance getEmailTaskInstance() {
		return emailTaskInstance;
	}

	public void setEmailTaskInstance(final TaskInstance emailTaskInstance) {
		this.emailTaskInstance = emailTaskInstance;
	}

	public EmailSpec getEmailSpec() {
		return emailSpec;
	}

	public void setEmailSpec(final EmailSpec emailSpec) {
		this.emailSpec = emailSpec;
	}

	public EmailStats getEmailStats () {
		return emailStats;
	}

	public void setEmailStats(final EmailStats emailStats) {
		this.emailStats = emailStats;
	}

	public void run () throws InterruptedException {
		setUp();

		try {
			performEmailTask();
		} finally {
			// Runs even when performEmailTask throws, so the state is written on every exit from
			// the try.
			ctx.setState(emailErrorAlert == null ? TaskState.FINISHED : TaskState.ERROR);
		}
	}

	public boolean scheduleable () {
		return true;
	}

	protected void performEmailTask() throws InterruptedException {		
		// The task instance's "emailSpec" data value must be an EmailSpec; any other type throws
		// ClassCastException here.
		emailSpec = (EmailSpec) TaskFacade.getTaskInstanceDataValue (emailTaskInstance, "emailSpec");		
		// The stats are created and stored in the context before any mail work, so they are
		// present even when a later step fails.
		emailStats = new EmailStats(ctx.getId());
		emailStats.setStartTime(new Date());
		setContextData("emailStats", emailStats);
		
		HtmlEmail email = new HtmlEmail();
		String from = "";
		String smtp = "";
		
		try {
			// get the from address and smtp server from the property file
			from = ServerFacade.getServerProperties().getSmtpDefaultReturnAddress();
			smtp = ServerFacade.getServerProperties().getSmtpHost();
		}
		catch (IOException ioe) {
			// Reading the properties failed, so nothing has been set on the message yet; the alert
			// is kept and the method returns without sending.
			emailErrorAlert = alertErrorWithException(
													  new LocalizedException(ioe, ERROR_ENCOUNTERED_READING_EMAIL_PARMS_FROM_PROPERTY_FILE),
													  EMAIL_NOTIFICATION_FAILED, EMAIL_NOTIFICATION_FAILED);
			return;
		}

		try {
			email.setFrom(from);
		}

		catch (EmailException ee) {
			emailErrorAlert = alertErrorWithException(new LocalizedException(ee, ERROR_ENCOUNTERED_SETTING_EMAIL_FROM_ADDRESS), EMAIL_NOTIFICATION_FAILED, EMAIL_NOTIFICATION_FAILED);
			return;
		}

		// Setting the host throws no checked exception, so this step needs no catch.
		email.setHostName(smtp);

		// One bad address aborts the whole mail; addresses added before it stay on the unsent
		// message.
		try {			
			for (final String addressee :  getEmailAddressSet(emailSpec))		
				email.addTo(addressee);			
		}

		catch (EmailException ee) {
			emailErrorAlert = alertErrorWithException (new LocalizedException(ee,ERROR_ENCOUNTERED_ADDING_EMAIL_ADDRESSEE), EMAIL_NOTIFICATION_FAILED, EMAIL_NOTIFICATION_FAILED);
			return;
		}

		// The subject is taken as is, with no template rendering.
		email.setSubject(emailSpec.getSubject());

		try {
			// The body is fully composed before the send, so a template failure stops the mail
			// before any contact with the SMTP host.
			email.setMsg(
					getAllString()
			);
		}

		catch (EmailException ee) {
			emailErrorAlert = alertErrorWithException (new LocalizedException(ee,ERROR_ENCOUNTERED_SETTING_EMAIL_MESSAGE), EMAIL_NOTIFICATION_FAILED, EMAIL_NOTIFICATION_FAILED);
                        return;
		}

		try {
			email.send();
		}

		catch (EmailException ee) {
			emailErrorAlert = alertErrorWithException (new LocalizedException(ee,ERROR_ENCOUNTERED_SENDING_EMAIL_REPORT), EMAIL_NOTIFICATION_FAILED, EMAIL_NOTIFICATION_FAILED);
                        return;
		}
	}

	/**
	 * Re-reads each user and group by ID so the current addresses and members are used. The
	 * HashSet removes duplicates, so an address listed directly and also through a group is mailed
	 * once. Free-form addresses from the spec are added last.
	 */
	protected Set<String> getEmailAddressSet(final EmailSpec emailSpec) {
		Set<String> emailSet = new HashSet<String>();

		for (final User user : emailSpec.getUsers()) {
			emailSet.add(EntityManagerFacade.find(User.class, user.getId()).getEmailAddress());
		}

		for (final Group aGroup : emailSpec.getGroups()) {
			final Group group = EntityManagerFacade.find(Group.class, aGroup.getId());
			for (final User user : group.getUsers()) {
				emailSet.add(user.getEmailAddress());
			}
		}

		emailSet.addAll(emailSpec.getEmailAddresses());
		return emailSet;
	}

	/**
	 * The message text is rendered as a Velocity template only when the spec says so; otherwise
	 * the raw template text is used.
	 */
	public String getMsg() {
		String msgString = "";

		if (emailSpec.isMsgVelocity())
			msgString = VelocityHelper.getMsgFromTemplate(emailSpec.getMsgTemplate(), emailSpec.getHeaderFooterMsgData());
		else
			msgString = emailSpec.getMsgTemplate();

		return msgString;

	}

	/**
	 * Reads the header template field directly when it is not rendered; with rendering it uses the
	 * same header/footer data map as the message.
	 */
	public String getHeader() {
		String headerString = "";

		if (emailSpec.isHeaderVelocity())
			headerString = VelocityHelper.getMsgFromTemplate(emailSpec.getHeaderTemplate(),emailSpec.getHeaderFooterMsgData());
		else
			headerString = emailSpec.headerTemplate;

		return headerString;
	}

	/**
	 * Same choice as the header, using the footer template and flags.
	 */
	public String getFooter () {
		String footerString = "";

		if (emailSpec.isFooterVelocity())
			footerString = VelocityHelper.getMsgFromTemplate(emailSpec.getFooterTemplate(),emailSpec.getHeaderFooterMsgData());
		else
			footerString = emailSpec.footerTemplate;

		return footerString;
	}

	/**
	 * Order is header, message, query sections, then footer; nothing is inserted between the
	 * parts, so any spacing must come from the templates.
	 */
	public String getAllString() {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append(getHeader());

		stringBuilder.append(getMsg());

		stringBuilder.append(buildMessageFromEmailSpec());

		stringBuilder.append(getFooter());

		return stringBuilder.toString();
	}

	/**
	 * Renders each wrapper in list order. Each getVelocityContextDataMap call reruns that
	 * wrapper's query, so the data reflects the moment of sending.
	 */
	protected String buildMessageFromEmailSpec() {
		StringBuilder sbuf = new StringBuilder();

		for (final EmailQueryAndTemplateWrappper wrapper : emailSpec.getEmailQueryAndTemplateWrappperList()) 
			sbuf.append(VelocityHelper.getMsgFromTemplate(wrapper.getTemplate(),wrapper.getVelocityContextDataMap()));	
		return sbuf.toString();
	}
}
