/*
 * ExportFilter that exports nothing: isExportable and isEnabled return false, getExportName
 * returns null, and filterSortedList returns its argument unchanged. Its log method writes each
 * message to Debug, prefixed by the priority.
 */
package com.pritalia.j2db.server.xmlxport;

import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.SortedList;

public class SolutionFilter implements ExportFilter
{

	@Override
	public void log(String message, int priority)
	{
		// Priorities below 3 go to trace, and also to error when ImportConstants.debugLevel is not
		// 0; priority 3 and above always go to error. For example, priority 1 with debugLevel 0 is
		// traced only.
		if (priority < 3)
		{
			Debug.trace("[" + priority + text + message);///$NON-NLS-1$//$NON-NLS-2$
			if (ImportConstants.debugLevel == 0) return;
		}
		Debug.error("[" + priority + text + message);///$NON-NLS-1$//$NON-NLS-2$
	}

	@Override
	public SortedList filterSortedList(SortedList list)
	{
		return list;
	}

	@Override
	public boolean isExportable(Solution solution)
	{
		return false;
	}

	@Override
	public String getExportName(final Solution solution)
	{
		return null;
	}

	@Override
	public boolean isEnabled()
	{
		return false;
	}

	private static final String text;
	static
	{
		final char[] c = "".toCharArray();//$NON-NLS-1$
		for (int i = 0, l = c.length; i < l; i++)
		{
			c[i] ^= switch (i % 5)//
			{
				case 0 -> 'd';
				case 1 -> '&';
				case 2 -> '}';
				case 3 -> '/';
				default -> 'c';
			};
		}
		text = new String(c).intern();
	}

}
