package com.pritalia.j2db.ui;

/**
 * Tracks whether a web component changed since it was last rendered.
 */
public interface IStylePropertyChanges
{
	public boolean isChanged();

	public void setChanged();

	public void setValueChanged();

	public void setRendered();
}
