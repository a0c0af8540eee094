package com.pritalia.j2db;

/**
 * A debug client of the developer: the client handler lists them, the debug console shows their messages.
 */
public interface IDebugClient
{
	public void reportToDebugger(String message, boolean showDialog);
}
