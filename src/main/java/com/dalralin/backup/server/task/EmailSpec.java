/*
 * Holds the settings of an e-mail task: recipients as users, groups and plain addresses, a
 * subject, message, header and footer templates each paired with a flag, a data map, and a list of
 * query and template wrappers. It is Serializable so the whole spec can be stored as one value, so
 * everything placed in its lists and map must itself be serializable. The setters store the
 * caller's list or map itself, and all collections start empty.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an e-mail task sends and to whom: kept in the task instance's data under "emailSpec".
 */
public class EmailSpec implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Recipients come from three lists that start empty rather than null, so readers can iterate
	 * them without a null check.
	 */
	private List<User> users = new ArrayList<User>();
	private List<Group> groups = new ArrayList<Group>();
	private List<String> emailAddresses = new ArrayList<String>();
	private String subject;
	/**
	 * The three templates have package access and no initial value, so they stay null until set.
	 */
	String msgTemplate;
	String headerTemplate;
	String footerTemplate;
	/**
	 * Each flag pairs with the template of the same prefix, and all three start false.
	 */
	private boolean msgVelocity = false;
	private boolean headerVelocity = false;
	private boolean footerVelocity = false;
	/**
	 * Values are typed Object, but each must be serializable, or serializing the spec fails.
	 */
	private Map<String, Object> headerFooterMsgData = new HashMap<String, Object>();
	private List<EmailQueryAndTemplateWrappper> emailQueryAndTemplateWrappperList = new ArrayList<EmailQueryAndTemplateWrappper>();

	public EmailSpec() {
	}

	public List<User> getUsers() {
		return users;
	}

	public void setUsers(final List<User> users) {
		this.users = users;
	}

	public List<Group> getGroups() {
		return groups;
	}

	public void setGroups(final List<Group> groups) {
		this.groups = groups;
	}

	public List<String> getEmailAddresses() {
		return emailAddresses;
	}

	public void setEmailAddresses(final List<String> emailAddresses) {
		this.emailAddresses = emailAddresses;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(final String subject) {
		this.subject = subject;
	}

	public String getMsgTemplate() {
		return msgTemplate;
	}

	public void setMsgTemplate(final String msgTemplate) {
		this.msgTemplate = msgTemplate;
	}

	public String getHeaderTemplate() {
		return headerTemplate;
	}

	public void setHeaderTemplate(final String headerTemplate) {
		this.headerTemplate = headerTemplate;
	}

	public String getFooterTemplate() {
		return footerTemplate;
	}

	public void setFooterTemplate(final String footerTemplate) {
		this.footerTemplate = footerTemplate;
	}

	public boolean isMsgVelocity() {
		return msgVelocity;
	}

	public void setMsgVelocity(final boolean msgVelocity) {
		this.msgVelocity = msgVelocity;
	}

	public boolean isHeaderVelocity() {
		return headerVelocity;
	}

	public void setHeaderVelocity(final boolean headerVelocity) {
		this.headerVelocity = headerVelocity;
	}

	public boolean isFooterVelocity() {
		return footerVelocity;
	}

	public void setFooterVelocity(final boolean footerVelocity) {
		this.footerVelocity = footerVelocity;
	}

	public Map<String, Object> getHeaderFooterMsgData() {
		return headerFooterMsgData;
	}

	public void setHeaderFooterMsgData(final Map<String, Object> headerFooterMsgData) {
		this.headerFooterMsgData = headerFooterMsgData;
	}

	public List<EmailQueryAndTemplateWrappper> getEmailQueryAndTemplateWrappperList() {
		return emailQueryAndTemplateWrappperList;
	}

	/**
	 * Stores the given list as it is, so later changes by the caller show through this spec.
	 */
	public void setEmailQueryAndTemplateWrappperList(final List<EmailQueryAndTemplateWrappper> list) {
		this.emailQueryAndTemplateWrappperList = list;
	}
}
