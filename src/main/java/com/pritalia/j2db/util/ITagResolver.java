package com.pritalia.j2db.util;

/**
 * Gives the value of a tag in a text (see {@link Text#processTags(String, ITagResolver)}).
 */
public interface ITagResolver
{
	String getStringValue(String name);
}
