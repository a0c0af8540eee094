package com.pritalia.j2db.dataprocessing;

import java.util.HashMap;

/**
 * A statement of which the old and new values are logged in the tracking table.
 */
public interface ITrackingSQLStatement extends ISQLStatement
{
	public void setServerName(String serverName);

	public String[] getColumnNames();

	public Object[][] getOldTrackingData();

	public Object[][] getNewTrackingData();

	public String getUserUID();

	public String getClientID();

	public HashMap<String, Object> getTrackingInfo();

	public void setTrackingData(String[] columnNames, Object[][] oldData, Object[][] newData, String userUID, HashMap<String, Object> trackingInfo,
		String clientID);
}
