/*
 * Server-side exception whose constructors pass their arguments straight to LocalizedException,
 * which handles the message, template id, tokens and cause.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

public class ServerException extends LocalizedException {

  private static final long serialVersionUID = 1L;
  
  public ServerException() {
    super();
  }

  /**
   * A call with one string resolves here rather than to the varargs template constructor, because
   * Java chooses fixed-arity overloads first.
   */
  public ServerException(String message) {
    super(message);
  }

  public ServerException(String messageTemplateId, Serializable... tokens) {
    super(messageTemplateId, tokens);
  }

  public ServerException(Throwable cause, String messageTemplateId) {
    super(cause, messageTemplateId);
  }

  public ServerException(Throwable cause, String messageTemplateId, Serializable... tokens) {
    super(cause, messageTemplateId, tokens);
  }
  
  public ServerException(Throwable cause) {
    super(cause);
  }
	
}
