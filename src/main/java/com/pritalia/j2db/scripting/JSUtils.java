package com.pritalia.j2db.scripting;

/**
 * The script object of the utilities; the developer's instance is the one the debugger lists. It holds the script members
 * (js_xxx methods) that the scripts call; none is written yet.
 */
public class JSUtils implements IScriptObject
{
	public static final JSUtils DEVELOPER_JS_INSTANCE = new JSUtils();

	public String getSample(String name)
	{
		return ScriptObjectRegistry.getSample(getClass(), name);
	}

	public String getToolTip(String name)
	{
		return ScriptObjectRegistry.getToolTip(getClass(), name);
	}

	public String[] getParameterNames(String name)
	{
		return ScriptObjectRegistry.getParameterNames(getClass(), name);
	}

	public boolean isDeprecated(String name)
	{
		return ScriptObjectRegistry.isDeprecated(getClass(), name);
	}
}
