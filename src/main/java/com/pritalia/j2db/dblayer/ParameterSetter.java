package com.pritalia.j2db.dblayer;

import com.pritalia.j2db.query.ColumnType;

import java.sql.SQLException;

/**
 * Function to set a value in a designated parameter.
 *
 */
@FunctionalInterface
public interface ParameterSetter
{
	/**
	 * Sets the designated parameter to the given Java <code>Object</code> of the given column type.
	 *
	 * @param sqlIndx
	 * 		  the parameter index
	 * @param type
	 * 		  the column type of the value
	 * @param obj
	 *        the object containing the input parameter value
	 * @exception SQLException
	 *            if a database access error occurs
	 */
	public void setValue(int sqlIndx, ColumnType type, Object obj) throws SQLException;
}
