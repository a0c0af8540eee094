package com.pritalia.j2db.server.shared;

/**
 * A headless client the server runs in batch, configured in the server settings.
 */
public interface IBatchClient
{
	public String getSolutionName();

	public String getUserName();

	public String getStartArguments();

	public boolean isDisabled();

	public void setDisabled(boolean disabled);

	public boolean isValid();

	public String getClientID();

	public Exception getStartupException();

	public void shutDown(boolean force);
}
