package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.ArrayList;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * Outcome of restoring one file entry. Rows receive generated Long ids.
 */
@Entity
public class RestoredFile implements BaseEntity<Long>, Serializable {
	static final long						serialVersionUID	= 1L;
	/**
	 * Table-based hi/lo generator with max_lo 100. Ids are handed out in blocks drawn from a
	 * shared table.
	 */
	@Id
	@GeneratedValue(generator = "multihilo", strategy = GenerationType.TABLE)
	@GenericGenerator(name = "multihilo", strategy = "org.hibernate.id.MultipleHiLoPerTableGenerator", parameters = {
			@Parameter(name = "max_lo", value = "100") })
	protected Long							id;
	@ManyToOne
	protected TaskExecutionContext			taskExecutionContext;
	@Column(length=32672)
	protected String						name;
	@Column(length=32672)
	protected String						alternateLocation;
	@Column
	protected Integer						inodeType;
	/**
	 * Defaults to true. Only the constructors taking a success flag, or setSuccessful, mark a
	 * failure.
	 */
	@Column
	protected Boolean						successful = true;
	@Column
	protected String						errorMsgKey;
	/**
	 * The whole parameter list is stored in one column, so each element added must be
	 * Serializable.
	 */
	@Column(length=32672)
	protected ArrayList<Serializable>		errorMsgParams = new ArrayList<>();
	
	public RestoredFile() {
		super();
	}
	
	public RestoredFile(TaskExecutionContext taskExecutionContext, String name, Integer inodeType) {
		super();
		this.taskExecutionContext = taskExecutionContext;
		this.name = name;
		this.inodeType = inodeType;
	}

	public RestoredFile(TaskExecutionContext taskExecutionContext, String name, Integer inodeType, Boolean successful) {
		this(taskExecutionContext, name, inodeType);
		this.successful = successful;
	}
	
	/**
	 * Varargs are copied one by one into the list created at field initialisation. A null array
	 * leaves the list empty.
	 */
	public RestoredFile(TaskExecutionContext taskExecutionContext, String name, Integer inodeType, Boolean successful, String errorMsgKey, Serializable... params) {
		this(taskExecutionContext, name, inodeType, successful);
		this.errorMsgKey = errorMsgKey;
		if (params != null) {
			for(Serializable s:params) {
				this.errorMsgParams.add(s);
			}
		}
	}
	
	/**
	 * alternateLocation is set after delegation because none of the shorter constructors accept
	 * it.
	 */
	public RestoredFile(TaskExecutionContext taskExecutionContext, String name, String alternateLocation, Integer inodeType, Boolean successful, String errorMsgKey, Serializable... params) {
		this(taskExecutionContext, name, inodeType, successful, errorMsgKey, params);
		this.alternateLocation = alternateLocation;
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
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getAlternateLocation() {
		return alternateLocation;
	}

	public void setAlternateLocation(String alternateLocation) {
		this.alternateLocation = alternateLocation;
	}

	public Integer getInodeType() {
		return inodeType;
	}

	public void setInodeType(Integer inodeType) {
		this.inodeType = inodeType;
	}

	public Boolean getSuccessful() {
		return successful;
	}

	public void setSuccessful(Boolean successful) {
		this.successful = successful;
	}

	public String getErrorMsgKey() {
		return errorMsgKey;
	}

	public void setErrorMsgKey(String errorMsgKey) {
		this.errorMsgKey = errorMsgKey;
	}

	public ArrayList<Serializable> getErrorMsgParams() {
		return errorMsgParams;
	}

	public void setErrorMsgParams(ArrayList<Serializable> errorMsgParams) {
		this.errorMsgParams = errorMsgParams;
	}
	
	/**
	 * Only errorMsgKey decides this. Parameters without a key count as no message.
	 */
	public Boolean hasErrorMsg() {
		return this.errorMsgKey != null;
	}

	/**
	 * The alternate location wins when set. Otherwise the target is the entry's own name.
	 */
	public String getRestoreTarget() {
		if (this.alternateLocation != null) {
			return alternateLocation;
		} else {
			return name;
		}
	}

	/**
	 * Equal only when this id is non-null and matches the other's id. An instance with a null id
	 * equals nothing.
	 */
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (!(o instanceof RestoredFile)) {
			return false;
		}
		RestoredFile other = (RestoredFile) o;
		boolean ret = true;
		ret &= this.id != null && this.id.equals(other.id);
		return ret;
	}
}
