/*
 * Records a connection to a database server: host, port, credentials, version, instance name, a
 * configuration map and optional alternate install and data directories. It also owns the Database
 * entities under it. Concrete subclasses supply the install and data directories and the major and
 * minor version numbers. Each row gets a generated numeric id and links to a recovery point
 * membership. Equality compares id, hostname, port and recovery point membership, while hashing
 * uses only the first three.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db;

import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

@Entity
@Inheritance(strategy=InheritanceType.TABLE_PER_CLASS)
public abstract class DatabaseInstance implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * Ids come from Hibernate's MultipleHiLoPerTableGenerator, which keeps a high value per entity
	 * in a shared table and hands out a block of low values locally. With max_lo set to 100, most
	 * inserts need no trip to that table.
	 */
	@Id
	@GeneratedValue(generator="multihilo",strategy=GenerationType.TABLE)
	@GenericGenerator(name="multihilo",strategy="org.hibernate.id.MultipleHiLoPerTableGenerator",
		parameters={
			@Parameter(name="max_lo", value="100")			
		})
	protected Long id;
	
	@ManyToOne
	protected RecoveryPointMembership recoveryPointMembership;
	
	@Column
	protected String hostname;
	
	@Column
	protected Integer portNumber;
	
	@Column
	protected String username;
	
	@Column
	protected String password;
	
	@Column
	protected String databaseVersion;
	
	@Column(name="INSTANCENAME")
	protected String name;
	
	/**
	 * Held as a concrete serializable HashMap so the whole map is written as a single binary large
	 * object column declared NOT NULL.
	 */
	@Lob @Column(columnDefinition="BLOB(2147483647) NOT NULL")
	protected HashMap<String,String> configuration;
	
	@OneToMany(cascade=CascadeType.ALL, fetch=FetchType.LAZY)
	protected Collection<Database> databases;
	
	@Column
	protected String alternateDataDir;
	
	@Column
	protected String alternateInstallDir;

	
	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getDatabaseVersion()
	{
		return databaseVersion;
	}

	public void setDatabaseVersion(String databaseVersion)
	{
		this.databaseVersion = databaseVersion;
	}

	public String getHostname()
	{
		return hostname;
	}

	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	public Integer getPortNumber()
	{
		return portNumber;
	}

	public void setPortNumber(Integer portNumber)
	{
		this.portNumber = portNumber;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Collection<Database> getDatabases()
	{
		return databases;
	}

	public void setDatabases(Collection<Database> databases)
	{
		this.databases = databases;
	}

	/**
	 * Returns the stored map itself, so changes made through it alter this entity.
	 */
	public Map<String,String> getConfiguration()
	{
		return configuration;
	}

	/**
	 * Copies the argument into a new HashMap, so any Map implementation is accepted and later
	 * changes to the caller's map do not reach the entity. A null argument makes the HashMap
	 * constructor throw NullPointerException.
	 */
	public void setConfiguration(Map<String,String> configuration)
	{
		this.configuration = new HashMap<String,String>(configuration);
	}

	public RecoveryPointMembership getRecoveryPointMembership()
	{
		return recoveryPointMembership;
	}

	public void setRecoveryPointMembership(
			RecoveryPointMembership recoveryPointMembership)
	{
		this.recoveryPointMembership = recoveryPointMembership;
	}
	
	public String getAlternateDataDir()
	{
		return alternateDataDir;
	}

	public void setAlternateDataDir(String alternateDataDir)
	{
		this.alternateDataDir = alternateDataDir;
	}

	public String getAlternateInstallDir()
	{
		return alternateInstallDir;
	}

	public void setAlternateInstallDir(String alternateInstallDir)
	{
		this.alternateInstallDir = alternateInstallDir;
	}

	
	/**
	 * Supplied by each concrete subclass; these four have no column mapping in this class.
	 */
	abstract public String getInstallDirectory();
	abstract public String getDataDirectory();
	abstract public int getVersionMajor();
	abstract public int getVersionMinor();
	

	/**
	 * Compares id, hostname, port and recovery point membership in turn; for each, two nulls count
	 * as equal and one null as unequal. Other fields, such as credentials, version and name, do
	 * not affect equality.
	 */
	@Override
	public  boolean equals(Object o)
	{
		if(o == null)
		{
			return false;
		}
		
		if(!(o instanceof DatabaseInstance))
		{
			return false;
		}
		
		DatabaseInstance dbInstance = (DatabaseInstance) o;
		
		
		if(this.id == null && dbInstance.id != null)
		{
			
			
			return false;
		}
		
		if(this.id != null && dbInstance.id == null)
		{
			return false;
		}
		
		if(this.id != null && dbInstance.id != null)
		{	
			if(!this.id.equals(dbInstance.id))
			{
				return false;
			}
		}
		

		if(this.hostname == null && dbInstance.hostname != null)
		{
			return false;
		}
		
		if(this.hostname != null && dbInstance.hostname == null)
		{
			return false;
		}
		
		if(this.hostname != null && dbInstance.hostname != null)
		{
			if(!this.hostname.equals(dbInstance.hostname))
			{
				return false;
			}
		}
		
		if(this.portNumber == null && dbInstance.portNumber != null)
		{
			return false;
		}
		
		if(this.portNumber != null && dbInstance.portNumber == null)
		{
			return false;
		}
		
		if(this.portNumber != null && dbInstance.portNumber != null)
		{
			if(!this.portNumber.equals(dbInstance.portNumber))
			{
				return false;
			}
		}
				
		if(this.recoveryPointMembership == null && dbInstance.recoveryPointMembership != null)
		{
			return false;
		}
		
		if(this.recoveryPointMembership != null && dbInstance.recoveryPointMembership == null)
		{
			return false;
		}
		
		if(this.recoveryPointMembership != null && dbInstance.recoveryPointMembership != null)
		{
			if(!this.recoveryPointMembership.equals(dbInstance.recoveryPointMembership))
			{
				return false;
			}
		}
		
		
		return true;
	}
	
	/**
	 * Hashes id, hostname and port, a subset of the fields equals checks, so equal objects still
	 * share a hash. Example: with id and hostname null and port 1000, hash goes 1, then 31, then
	 * 961, then 961 * 31 + 1000 = 30791.
	 */
	@Override
	public int hashCode()
	{
		int hash =   1;
	    hash = hash * 31 + (this.id == null ? 0 : this.id.hashCode());
	    hash = hash * 31 + (this.hostname == null ? 0 : this.hostname.hashCode());
	    hash = hash * 31 + (this.portNumber == null ? 0 : this.portNumber.hashCode());
	    return hash;
	}
}
