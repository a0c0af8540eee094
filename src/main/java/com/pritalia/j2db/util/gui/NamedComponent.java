/*
 * Pairs a label text with a component and a fixed owner; toString returns the text, so the pair
 * displays as its label.
 */
package com.pritalia.j2db.util.gui;

import java.awt.Component;
import java.io.Serializable;

class NamedComponent implements Serializable
{
	static final long serialVersionUID = 6640330810709497518L;

	public String text;
	public Component component;

	final ComponentOwner owner;

	public NamedComponent(ComponentOwner owner, String text, Component c)
	{
		this.owner = owner;
		this.text = text;
		this.component = c;
	}

	@Override
	public String toString()
	{
		return text;
	}
}
