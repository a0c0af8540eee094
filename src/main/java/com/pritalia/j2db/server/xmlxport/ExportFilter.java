/*
 * Contract for choosing which solutions are exported and under what name, with a hook to reshape a
 * sorted list and an on/off switch; it also logs through ImportLogger.
 */
package com.pritalia.j2db.server.xmlxport;

import com.pritalia.j2db.persistence.ImportLogger;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.util.SortedList;

public interface ExportFilter extends ImportLogger
{
	public SortedList filterSortedList(SortedList list);

	public boolean isExportable(Solution solution);

	public String getExportName(Solution solution);

	public boolean isEnabled();
}
