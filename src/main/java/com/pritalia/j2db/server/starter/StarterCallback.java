/*
 * A callback with one method, scheduleJob, which takes no arguments and returns nothing.
 */
package com.pritalia.j2db.server.starter;

public interface StarterCallback
{
	void scheduleJob();
}
