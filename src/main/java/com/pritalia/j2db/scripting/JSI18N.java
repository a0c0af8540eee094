package com.pritalia.j2db.scripting;

/**
 * The script object of the translations (i18n); the developer's instance is the one the debugger lists. It holds the script members
 * (js_xxx methods) that the scripts call; none is written yet.
 */
public class JSI18N implements IScriptObject
{
	public static final JSI18N DEVELOPER_JS_INSTANCE = new JSI18N();
}
