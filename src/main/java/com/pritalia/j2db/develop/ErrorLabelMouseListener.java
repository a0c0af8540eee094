package com.pritalia.j2db.develop;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Map;

/**
 * A click on the error label of the developer's status bar shows the script errors reported since the last click
 * (each with the scope it came from) and clears them.
 */
public class ErrorLabelMouseListener extends MouseAdapter
{
	private final J2DBDeveloper developer;

	public ErrorLabelMouseListener(J2DBDeveloper developer)
	{
		this.developer = developer;
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		Map errors = developer.jsErrors;
		if (errors.isEmpty()) return;
		StringBuilder details = new StringBuilder();
		for (Iterator it = errors.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry)it.next();
			details.append(entry.getKey());
			if (entry.getValue() != null) details.append(" (").append(entry.getValue()).append(')');
			details.append('\n');
		}
		developer.resetErrors();
		developer.reportDetailMessage(developer.getMainApplicationFrame(), developer.getApplicationName(), String.valueOf(errors.size()), details, true);
	}
}
