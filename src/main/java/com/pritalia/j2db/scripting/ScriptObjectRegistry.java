package com.pritalia.j2db.scripting;

import com.pritalia.j2db.util.Text;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.Map;

/**
 * The script objects of the classes of the script API, by class, and the descriptions of their members read from the
 * class (the script members are the public methods named js_xxx).
 */
public class ScriptObjectRegistry
{
	private static final String SCRIPT_PREFIX = "js_";

	private static final Map<Class< ? >, IScriptObject> scriptObjects = new HashMap<Class< ? >, IScriptObject>();

	public static synchronized void registerScriptObjectForClass(Class< ? > clazz, IScriptObject scriptObject)
	{
		scriptObjects.put(clazz, scriptObject);
	}

	/**
	 * @return the script object registered for the class; a class that is its own script object and can be created
	 *         without arguments is created and registered on the first call; else null
	 */
	public static synchronized IScriptObject getScriptObjectForClass(Class< ? > clazz)
	{
		IScriptObject scriptObject = scriptObjects.get(clazz);
		if (scriptObject == null && IScriptObject.class.isAssignableFrom(clazz) && !Modifier.isAbstract(clazz.getModifiers()))
		{
			try
			{
				scriptObject = (IScriptObject)clazz.getConstructor().newInstance();
				scriptObjects.put(clazz, scriptObject);
			}
			catch (Exception e)
			{
				return null;
			}
		}
		return scriptObject;
	}

	/**
	 * @return the script member's call with its parameter types, after the tag of the object's name, or null
	 */
	public static String getSample(Class< ? > clazz, String name)
	{
		Method m = getScriptMethod(clazz, name);
		if (m == null) return null;
		StringBuilder sb = new StringBuilder(Text.TAG_MARK).append("prefix").append(Text.TAG_MARK).append(name);
		if (isProperty(m, name)) return sb.toString();
		sb.append('(');
		Class< ? >[] types = m.getParameterTypes();
		for (int i = 0; i < types.length; i++)
			sb.append(i == 0 ? "" : ", ").append(types[i].getSimpleName());
		return sb.append(')').toString();
	}

	/**
	 * @return the script member's Java declaration, or null
	 */
	public static String getToolTip(Class< ? > clazz, String name)
	{
		Method m = getScriptMethod(clazz, name);
		return m == null ? null : m.toGenericString();
	}

	public static String[] getParameterNames(Class< ? > clazz, String name)
	{
		Method m = getScriptMethod(clazz, name);
		if (m == null) return null;
		Parameter[] parameters = m.getParameters();
		String[] names = new String[parameters.length];
		for (int i = 0; i < names.length; i++)
		{
			if (!parameters[i].isNamePresent()) return null;
			names[i] = parameters[i].getName();
		}
		return names;
	}

	public static boolean isDeprecated(Class< ? > clazz, String name)
	{
		Method m = getScriptMethod(clazz, name);
		return m != null && m.isAnnotationPresent(Deprecated.class);
	}

	// the method of the script member: js_name, or the getter of the property name
	private static Method getScriptMethod(Class< ? > clazz, String name)
	{
		if (name == null || name.length() == 0) return null;
		String property = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		Method found = null;
		for (Method m : clazz.getMethods())
		{
			String n = m.getName();
			if (n.equals(SCRIPT_PREFIX + name))
			{
				if (found == null || found.getParameterTypes().length < m.getParameterTypes().length) found = m;
			}
			else if (found == null && (n.equals(SCRIPT_PREFIX + "get" + property) || n.equals(SCRIPT_PREFIX + "is" + property)) &&
				m.getParameterTypes().length == 0)
			{
				found = m;
			}
		}
		return found;
	}

	private static boolean isProperty(Method m, String name)
	{
		return !m.getName().equals(SCRIPT_PREFIX + name);
	}
}
