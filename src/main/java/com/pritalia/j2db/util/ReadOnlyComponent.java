package com.pritalia.j2db.util;

/**
 * A component that can be made read-only: it shows its data but takes no edits.
 */
public interface ReadOnlyComponent
{
	public void setReadOnly(boolean readOnly);

	public boolean isReadOnly();
}
