/*
 * Checked exception that carries no message, cause or fields of its own.
 */
package com.dalralin.backup.server.exception;

public class HardQuotaException extends Exception {
	static final long serialVersionUID = 1L;
}
