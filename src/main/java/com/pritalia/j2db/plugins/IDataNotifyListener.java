/*
 * Receives table data changes with primary keys, action, old and new values.
 */
package com.pritalia.j2db.plugins;

import com.pritalia.j2db.dataprocessing.IDataSet;

public interface IDataNotifyListener
{
	void notifyDataChange(String serverName, String tableName, IDataSet pks, int action, Object[] oldData, Object[] newData);
}
