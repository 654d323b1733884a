/*
 * Records one log message produced while a task runs, tied to the TaskExecutionContext it belongs
 * to. Each message stores a source (server or agent), a java.util.logging level, a time, a message
 * key and an ordered list of serializable parameters that fill the key's pattern. Server messages
 * usually come through the short constructor, which takes the current time. Agent messages come
 * through AGENT_MESSAGE, which keeps the agent-supplied time and a fixed key. Equality uses the
 * database id once one is assigned and object identity before that.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import mazz.i18n.annotation.I18NMessage;

import org.hibernate.annotations.Index;

@Entity
public class TaskLogMessage implements BaseEntity<Long> {
    private static final long serialVersionUID = 1L;
    /**
     * The key is paired with the pattern "{0}", so an agent message shows exactly its first
     * parameter, the agent's own text.
     */
    @I18NMessage("{0}")
    public final static String AGENT_TASK_MESSAGE_STRING = "Messages.Main.agent-task-message-string";

    /**
     * Uses the caller's messageTime rather than the server clock and passes the agent text as the
     * only parameter.
     */
    public static TaskLogMessage AGENT_MESSAGE(TaskExecutionContext taskExecutionContext, Level level, Date messageTime, String message) {
        return new TaskLogMessage(taskExecutionContext, LogMessageSource.AGENT, level, AGENT_TASK_MESSAGE_STRING, messageTime, message);
    }


    /**
     * The id is generated by the database on insert, so it is null on any message not yet
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    protected Long id;

    /**
     * The link is required and loaded lazily; the context's UUID key is split over two columns,
     * one for each 64-bit half.
     */
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumns({
            @JoinColumn(name = "taskExecutionContextIDLeast", referencedColumnName = "taskExecutionContextIDLeast"),
            @JoinColumn(name = "taskExecutionContextIDMost", referencedColumnName = "taskExecutionContextIDMost")
    })
    protected TaskExecutionContext taskExecutionContext;

    public enum LogMessageSource {
        SERVER,
        AGENT
    }


    /**
     * Defaults to SERVER, but the full constructor always overwrites it, so a null passed there
     * breaks the NOT NULL column.
     */
    @Column(nullable = false)
    private TaskLogMessage.LogMessageSource messageSource = LogMessageSource.SERVER;

    @Column
    @Index(name = "MESSAGETIMEINDEX")
    protected Date messageTime;

    @Column(nullable = false)
    protected String messageKey;

    @Column(nullable = false)
    protected Level messageLevel;

    /**
     * The list is persisted as a single serialized value sized to 32672; many or large parameters
     * must fit in that.
     */
    @Column(nullable = false, length = 32672)
    protected ArrayList<Serializable> messageParameters = new ArrayList<Serializable>();


    public TaskLogMessage(TaskExecutionContext taskExecutionContext, Level level, String messageKey, Serializable... parameters) {
        // Stamps the message with the server's current time from Calendar and marks it as a SERVER
        // message.
        this(taskExecutionContext, LogMessageSource.SERVER, level, messageKey, Calendar.getInstance().getTime(), parameters);
    }

    public TaskLogMessage() {
        // Used by JPA. It leaves the id and all message fields null, with only the field defaults
        // set.
        this(null);
    }

    public TaskLogMessage(Long id) {
        this.id = id;
    }

    public TaskLogMessage(TaskExecutionContext taskExecutionContext, LogMessageSource messageSource, Level messageLevel, String messageKey, Date messageTime, Serializable... parameters) {
        this.taskExecutionContext = taskExecutionContext;
        this.messageSource = messageSource;
        this.messageKey = messageKey;
        this.messageLevel = messageLevel;
        this.messageTime = messageTime;
        // Copies the varargs in order. Zero parameters leave the list empty, and a null array
        // throws NullPointerException here.
        for (Serializable parameter : parameters) {
            messageParameters.add(parameter);
        }

    }


    /**
     * Get the Id for this instance.
     *
     * @return the Id
     */
    @Override
    public Long getId() {
        return id;
    }

    /**
     * Set the Id for this instance.
     *
     * @param id
     */
    public void setId(Long id) {
        this.id = id;
    }


    @Transient
    public TaskExecutionContext getTaskExecutionContext() {
        return taskExecutionContext;
    }

    public void setTaskExecutionContext(TaskExecutionContext taskExecutionContext) {
        this.taskExecutionContext = taskExecutionContext;
    }


    /**
     * @return the source of message, server versus agent
     */
    public LogMessageSource getMessageSource() {
        return messageSource;
    }

    public void setMessageSource(LogMessageSource messageSource) {
        this.messageSource = messageSource;
    }


    public Date getMessageTime() {
        return messageTime;
    }

    public void setMessageTime(Date messageTime) {
        this.messageTime = messageTime;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    public Level getMessageLevel() {
        return messageLevel;
    }

    public void setMessageLevel(Level messageLevel) {
        this.messageLevel = messageLevel;
    }


    public ArrayList<Serializable> getMessageParameters() {
        // Returns the live list, so changes made by callers become part of the persisted state.
        return messageParameters;
    }

    public void setMessageParameters(ArrayList<Serializable> messageParameters) {
        this.messageParameters = messageParameters;
    }

    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (!(o instanceof TaskLogMessage)) {
            return false;
        }
        TaskLogMessage tm = (TaskLogMessage) o;
        // Two unsaved messages (id null) are equal only if they are the same object. Messages with
        // id 5 and id 5 are equal even as separate instances.
        return id != null ? id.equals(tm.id) : this == tm;
    }


}
