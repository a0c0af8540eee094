package com.pritalia.j2db.scripting;

/**
 * The script object of the security; the developer's instance is the one the debugger lists. It holds the script members
 * (js_xxx methods) that the scripts call; none is written yet.
 */
public class JSSecurity implements IScriptObject
{
	public static final JSSecurity DEVELOPER_JS_INSTANCE = new JSSecurity();
}
