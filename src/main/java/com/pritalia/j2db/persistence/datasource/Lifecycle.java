/*
 * Contract for components that can be explicitly started and stopped.
 */
package com.pritalia.j2db.persistence.datasource;

public interface Lifecycle
{
	public void start();

	public void stop();
}
