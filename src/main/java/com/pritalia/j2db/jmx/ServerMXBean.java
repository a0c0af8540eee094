/*
 * JMX interface of the server that exposes fixed facts about it, plus the maintenance mode and
 * properties that JMX clients may also change.
 */
package com.pritalia.j2db.jmx;

public interface ServerMXBean
{
	String getPritaliaVersion();

	int getRMIPort();

	int getReposityVersion();

	boolean getServerMaintenanceMode();

	void setServerMaintenanceMode(boolean maintenanceMode);

	String getProperty(String property);

	void setProperty(String property, String value);
}
