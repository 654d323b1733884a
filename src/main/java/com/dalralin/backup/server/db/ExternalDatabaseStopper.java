/*
 * A runner subclass for stopping an external database; it adds no members of its own.
 */
package com.dalralin.backup.server.db;

public abstract class ExternalDatabaseStopper extends ExternalDatabaseRunner {

}
