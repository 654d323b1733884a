/*
 * Persistent alert raised for a task execution: a message key, its parameters and the time it
 * fired, tied to one TaskExecutionContext. The id comes from an identity column, so it stays null
 * until the row is inserted, and equals falls back to object identity until then. Log messages
 * attached with addTaskLogMessage are merged along with the alert.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;

@Entity
public class TaskAlert implements BaseEntity<Long> {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    protected Long id;

    /**
     * Required link whose join columns match the two halves of the context's UUID key. The empty
     * Cascade list adds no Hibernate cascades to this link.
     */
    @ManyToOne(optional = false)
    @JoinColumns(value = {
            @JoinColumn(name = "taskExecutionContextIDLeast", referencedColumnName = "taskExecutionContextIDLeast"),
            @JoinColumn(name = "taskExecutionContextIDMost", referencedColumnName = "taskExecutionContextIDMost")})
    @Cascade(value = {})
    protected TaskExecutionContext taskExecutionContext;

    @Column(nullable = false)
    protected Date alertTime;

    @Column(nullable = false)
    protected String alertKey;

    /**
     * Kept as an ArrayList, which is Serializable, so the whole parameter list fits in one column
     * of length up to 32672.
     */
    @Column(nullable = false, length = 32672)
    protected ArrayList<Serializable> messageParameters = new ArrayList<Serializable>();

    /**
     * Only merge cascades to the attached log messages.
     */
    @OneToMany()
    @Cascade(value = CascadeType.MERGE)
    protected Collection<TaskLogMessage> taskLogMessageCollection = new ArrayList<TaskLogMessage>();


    public TaskAlert() {
        this(null);
    }

    public TaskAlert(Long id) {
        this.id = id;
    }

    /**
     * Stamps the alert with the current time taken from Calendar.
     */
    public TaskAlert(TaskExecutionContext taskExecutionContext, String alertKey, Serializable... parameters) {
        this(taskExecutionContext, alertKey, Calendar.getInstance().getTime(), parameters);
    }

    public TaskAlert(TaskExecutionContext taskExecutionContext, String alertKey, Date date, Serializable... parameters) {
        this.taskExecutionContext = taskExecutionContext;
        this.alertKey = alertKey;
        this.alertTime = date;

        // Parameters are appended in order. Passing none leaves the list empty, not null.
        for (Serializable serializable : parameters) {
            this.messageParameters.add(serializable);
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public TaskExecutionContext getTaskExecutionContext() {
        return taskExecutionContext;
    }

    public void setTaskExecutionContext(TaskExecutionContext taskExecutionContext) {
        this.taskExecutionContext = taskExecutionContext;
    }

    public String getAlertKey() {
        return alertKey;
    }

    public void setAlertKey(String messageCode) {
        this.alertKey = messageCode;
    }

    public Date getAlertTime() {
        return alertTime;
    }

    public void setAlertTime(Date alertTime) {
        this.alertTime = alertTime;
    }

    /**
     * Returns the stored list itself, so changes made through it change the alert.
     */
    public List<Serializable> getMessageParameters() {
        return messageParameters;
    }

    public void setMessageParameters(List<Serializable> messageParameters) {
        // Copies the given list into a new ArrayList, so the column always holds an ArrayList and
        // later changes to the caller's list are not seen here.
        this.messageParameters = new ArrayList<Serializable>(messageParameters);
    }

    public void addTaskLogMessage(TaskLogMessage taskLogMessage) {
        this.taskLogMessageCollection.add(taskLogMessage);
    }

    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (o instanceof TaskAlert) {
            // With a null id, only the same object is equal. With an id, any TaskAlert with a
            // matching id is equal, for example two loaded copies of row 7.
            return this.id != null ? this.id.equals(((TaskAlert) o).getId()) : this == o;
        }
        return false;
    }

}
