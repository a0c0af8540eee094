package com.pritalia.j2db.persistence;

/**
 * Receives progress and info messages of a long job (an export, an import), with a priority.
 */
public interface InfoChannel
{
	public void info(String message, int priority);
}
