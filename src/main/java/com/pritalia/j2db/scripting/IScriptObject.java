package com.pritalia.j2db.scripting;

/**
 * An object of the script API that tells the developer about its members (by their script names); by default read
 * from its class's script members (ScriptObjectRegistry).
 */
public interface IScriptObject
{
	/**
	 * @return a sample of the member's use (may hold tags, see util.Text), or null
	 */
	public default String getSample(String name)
	{
		return ScriptObjectRegistry.getSample(getClass(), name);
	}

	public default String getToolTip(String name)
	{
		return ScriptObjectRegistry.getToolTip(getClass(), name);
	}

	/**
	 * @return the names of the member's parameters, or null when not known
	 */
	public default String[] getParameterNames(String name)
	{
		return ScriptObjectRegistry.getParameterNames(getClass(), name);
	}

	public default boolean isDeprecated(String name)
	{
		return ScriptObjectRegistry.isDeprecated(getClass(), name);
	}
}
