package com.pritalia.j2db.develop.debugger;

import com.pritalia.j2db.util.ITagResolver;

/**
 * Resolves the tags in the samples of a script object's members: prefix, the name the object has in scripts, and
 * description, the object's description.
 */
class TagResolver implements ITagResolver
{
	private final String objectName;
	private final String description;

	/**
	 * @param unused the view's access token, not read
	 */
	TagResolver(DebuggerTreeView view, String objectName, String description, Object unused)
	{
		this.objectName = objectName;
		this.description = description;
	}

	public String getStringValue(String name)
	{
		if ("prefix".equals(name)) return objectName;
		if ("description".equals(name)) return description;
		return null;
	}
}
