/*
 * Chains two key enumerations without removing duplicates, so a key present in both bundles is
 * returned twice. nextElement switches to the fallback keys only after hasMoreElements has found
 * the primary keys exhausted and dropped them, so callers must call hasMoreElements before each
 * nextElement.
 */
package com.pritalia.j2db;

import java.util.Enumeration;

/*
 * Enumerates the keys held by a {@link MessagesResourceBundle} first, then the keys of its fallback bundle.
 */
class CombinedKeyEnumeration implements Enumeration
{
	private Enumeration primaryKeys;
	private final Enumeration fallbackKeys;
	final MessagesResourceBundle bundle;

	CombinedKeyEnumeration(MessagesResourceBundle aBundle)
	{
		super();
		bundle = aBundle;
		primaryKeys = MessagesResourceBundle.getProperties(bundle).keys();
		fallbackKeys = MessagesResourceBundle.getParentBundle(bundle).getKeys();
	}

	public Object nextElement()
	{
		if (primaryKeys != null)
		{
			return primaryKeys.nextElement();
		}
		return fallbackKeys.nextElement();
	}

	public boolean hasMoreElements()
	{
		if (primaryKeys != null && primaryKeys.hasMoreElements()) return true;
		primaryKeys = null;
		return fallbackKeys.hasMoreElements();

	}

}
