package com.pritalia.j2db.ui;

/**
 * A component of a form in the client: it is enabled and shown by the form's own state and carries the id it was created with.
 */
public interface IComponent
{
	void setComponentEnabled(boolean enabled);

	void setComponentVisible(boolean visible);

	String getId();

	java.awt.Dimension getSize();
}
