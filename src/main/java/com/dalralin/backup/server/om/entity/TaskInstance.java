/*
 * Persists a configured task: its name, description, enabled flag and the Task class it runs,
 * under an embedded UUID split into taskInstanceIDLeast and taskInstanceIDMost. A missing id is
 * replaced by a random one at construction, and equals and hashCode use that id only.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.uuid.UUID;

import java.io.Serializable;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

/**
 * A configured task: which task class runs, under which name.
 */
@Entity
public class TaskInstance implements BaseEntity<UUID>, Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	@AttributeOverrides({
		@AttributeOverride(name = "leastSignificantBits", column = @Column(name = "taskInstanceIDLeast")),
		@AttributeOverride(name = "mostSignificantBits", column = @Column(name = "taskInstanceIDMost"))
	})
	protected UUID id;

	@Column
	protected String name;

	/**
	 * Sets the column's declared length to 32672 characters, so descriptions up to that length
	 * fit.
	 */
	@Column(length = 32672)
	protected String description;

	/**
	 * New instances start enabled; only an explicit setEnabled(false) or setEnabled(null) changes
	 * that.
	 */
	@Column
	protected Boolean enabled = true;

	/**
	 * Holds a class object rather than a task instance.
	 */
	@Column
	protected Class<? extends Task> taskClass;

	public TaskInstance() {
		this(null);
	}

	/**
	 * A null id becomes a random UUID, so each instance has an id from construction on.
	 */
	public TaskInstance(UUID id) {
		if (id == null) {
			id = UUID.randomUUID();
		}
		this.id = id;
	}

	@Override
	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Class<? extends Task> getTaskClass() {
		return taskClass;
	}

	public void setTaskClass(Class<? extends Task> taskClass) {
		this.taskClass = taskClass;
	}

	/**
	 * Equality follows the id alone, so a loaded copy and an in-memory copy with the same id are
	 * equal whatever their other fields hold.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof TaskInstance)) {
			return false;
		}
		return id.equals(((TaskInstance) o).getId());
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
