package com.pritalia.j2db.util;

import java.awt.Component;

/**
 * A panel that is enabled and made read-only with its components.
 */
public class EnablePanel extends BasePanel implements ReadOnlyComponent
{
	private boolean readOnly;

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
		for (Component c : getComponents())
		{
			if (c instanceof ReadOnlyComponent) ((ReadOnlyComponent)c).setReadOnly(readOnly);
		}
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}
}
