/*
 * Extends the headless client interface with its start arguments, a settable disabled flag and the
 * exception raised while starting.
 */
package com.pritalia.j2db.shared;

import com.pritalia.j2db.server.shared.IHeadlessClient;

public interface IBatchClient extends IHeadlessClient
{
	@Deprecated
	String getUserName();
	
	@Deprecated
	String getSolutionName();
	
	String getStartArguments();
	
	boolean isDisabled();

	void setDisabled(boolean disabled);
	
	public Exception getStartupException();

}
