package com.pritalia.j2db.ui;

/**
 * A label that belongs to a field: it is enabled and disabled with it.
 */
public interface ILabel
{
	public void setComponentEnabled(boolean enabled);
}
