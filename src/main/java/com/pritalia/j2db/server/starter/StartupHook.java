/*
 * Declares one callback that takes no arguments and returns nothing.
 */
package com.pritalia.j2db.server.starter;

public interface StartupHook
{
	void run();
}
