package com.pritalia.j2db.scripting;

/**
 * The script object of the application; the developer's instance is the one the debugger lists. It holds the script members
 * (js_xxx methods) that the scripts call; none is written yet.
 */
public class JSApplication implements IScriptObject
{
	public static final JSApplication DEVELOPER_JS_INSTANCE = new JSApplication();
}
