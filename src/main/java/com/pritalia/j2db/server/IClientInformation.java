package com.pritalia.j2db.server;

/**
 * Information about a connected client.
 */
public interface IClientInformation
{

	/**
	 * Get the client ID.
	 */
	public String getClientID();

	/**
	 * Get some identifier for the client computer.
	 */
	public String getHostIdentifier();

	/**
	 * Get name of the client host.
	 */
	public String getHostName();

	/**
	 * Get IP address of the client host.
	 */
	public String getHostAddress();

	/**
	 * Get application type.
	 */
	public int getApplicationType();

	/**
	 * Get the user ID associated with the client.
	 */
	public String getUserUID();

	/**
	 * Get user name.
	 */
	public String getUserName();

}
