/*
 * Record of one restored file system entry within an execution context: its name, an optional
 * alternate location, an inode type, a success flag, and an error message key with parameters.
 * Constructors build on each other, each adding fields to the previous form. getRestoreTarget
 * picks the alternate location over the name when one is set.
 */
package com.dalralin.backup.server.om.pojo;

import java.io.Serializable;
import java.util.ArrayList;

public class RestoredFile implements IPOJO<com.dalralin.backup.server.om.entity.RestoredFile,Long,Long>
{
  static final long serialVersionUID = 1L;

  protected Long id;
  protected TaskExecutionContext taskExecutionContext;
  protected String name;
  protected String alternateLocation;
  protected Integer inodeType;
  /**
   * Defaults to true, so the no-argument and three-argument constructors record success unless a
   * setter or a longer constructor says otherwise.
   */
  protected Boolean successful = true;
  protected String errorMsgKey;
  /**
   * Created empty here, so the error-message constructor can append to it directly and hasErrorMsg
   * callers never meet a null list from the constructors.
   */
  protected ArrayList<Serializable> errorMsgParams = new ArrayList<Serializable>();

  public RestoredFile()
  {
  }

  public RestoredFile( TaskExecutionContext taskExecutionContext, String name, Integer inodeType )
  {
    this.taskExecutionContext = taskExecutionContext;
    this.name = name;
    this.inodeType = inodeType;
  }

  public RestoredFile( TaskExecutionContext taskExecutionContext, String name, Integer inodeType, Boolean successful )
  {
    this( taskExecutionContext, name, inodeType );
    this.successful = successful;
  }

  public RestoredFile( TaskExecutionContext taskExecutionContext, String name, Integer inodeType, Boolean successful, String errorMsgKey, Serializable... errorMsgParams )
  {
    this( taskExecutionContext, name, inodeType, successful );
    this.errorMsgKey = errorMsgKey;

    // A varargs array is null only when a caller passes an explicit null array; in that case no
    // parameters are added and the list stays empty.
    if ( errorMsgParams != null )
    {
      for ( Serializable errorMsgParam : errorMsgParams )
      {
        this.errorMsgParams.add( errorMsgParam );
      }
    }
  }

  public RestoredFile( TaskExecutionContext taskExecutionContext, String name, String alternateLocation, Integer inodeType, Boolean successful, String errorMsgKey, Serializable... errorMsgParams )
  {
    // The array is handed on as the varargs array itself rather than wrapped as a single element,
    // so each parameter lands separately in the list; the alternate location is set afterwards.
    this( taskExecutionContext, name, inodeType, successful, errorMsgKey, errorMsgParams );
    this.alternateLocation = alternateLocation;
  }

  public Long getId()
  {
    return id;
  }

  public void setId( Long id )
  {
    this.id = id;
  }

  public TaskExecutionContext getTaskExecutionContext()
  {
    return taskExecutionContext;
  }

  public void setTaskExecutionContext( TaskExecutionContext taskExecutionContext )
  {
    this.taskExecutionContext = taskExecutionContext;
  }

  public String getName()
  {
    return name;
  }

  public void setName( String name )
  {
    this.name = name;
  }

  public String getAlternateLocation()
  {
    return alternateLocation;
  }

  public void setAlternateLocation( String alternateLocation )
  {
    this.alternateLocation = alternateLocation;
  }

  public Integer getInodeType()
  {
    return inodeType;
  }

  public void setInodeType( Integer inodeType )
  {
    this.inodeType = inodeType;
  }

  public Boolean getSuccessful()
  {
    return successful;
  }

  public void setSuccessful( Boolean successful )
  {
    this.successful = successful;
  }

  public String getErrorMsgKey()
  {
    return errorMsgKey;
  }

  public void setErrorMsgKey( String errorMsgKey )
  {
    this.errorMsgKey = errorMsgKey;
  }

  public ArrayList<Serializable> getErrorMsgParams()
  {
    return errorMsgParams;
  }

  public void setErrorMsgParams( ArrayList<Serializable> errorMsgParams )
  {
    this.errorMsgParams = errorMsgParams;
  }

  /**
   * An error message counts as present whenever a key is set, whatever the success flag or
   * parameter list holds.
   */
  public Boolean hasErrorMsg()
  {
    return errorMsgKey != null;
  }

  public String getRestoreTarget()
  {
    // Example: name /data/a.txt with alternate location /restore gives /restore; with no alternate
    // location it gives /data/a.txt.
    if ( this.alternateLocation != null )
    {
      return this.alternateLocation;
    }

    return this.name;
  }
}
