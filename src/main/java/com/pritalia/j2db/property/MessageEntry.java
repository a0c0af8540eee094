/*
 * Immutable triple of a message key, its base value and its locale translation, which addKeys
 * leaves null when absent.
 */
package com.pritalia.j2db.property;

public class MessageEntry
{
	public final String key;
	public final String value;
	public final String translation;

	public MessageEntry(String key, String value, String translation)
	{
		this.key = key;
		this.value = value;
		this.translation = translation;
	}
}
