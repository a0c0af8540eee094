package com.pritalia.j2db.persistence;

/**
 * An object that describes itself in html, for tool tips.
 */
public interface ISupportHTMLToolTipText
{
	public String toHTML();
}
