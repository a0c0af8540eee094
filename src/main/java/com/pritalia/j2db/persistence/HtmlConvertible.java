package com.pritalia.j2db.persistence;

/**
 * Element that can be converted to HTML.
 *
 */
public interface HtmlConvertible
{
	String toHTML();
}
