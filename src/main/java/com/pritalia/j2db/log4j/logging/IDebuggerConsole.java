package com.pritalia.j2db.log4j.logging;

/**
 * The developer's debug console that the debug console appender reports log messages to.
 */
public interface IDebuggerConsole
{
	public void reportToDebugger(String message, boolean showDialog);
}
