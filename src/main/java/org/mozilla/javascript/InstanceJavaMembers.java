package org.mozilla.javascript;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The members of a class as the debugger lists them: by default its script members (the public methods named js_xxx
 * become method xxx, js_getXxx/js_isXxx with js_setXxx the bean property xxx); with scriptMembers false, all its public
 * members (fields, methods, and the bean properties of get/is/set pairs). Placed in Rhino's package (the jar is not
 * sealed) to extend its package-private JavaMembers and build the methods from its MemberBox.
 */
public class InstanceJavaMembers extends JavaMembers
{
	private static final String SCRIPT_PREFIX = "js_";

	// index 0: instance members, 1: static members; name to Field or BeanProperty, name to JavaMethod
	private final Map<String, Object>[] fields = new Map[] { new TreeMap<String, Object>(), new TreeMap<String, Object>() };
	private final Map<String, JavaMethod>[] methods = new Map[] { new TreeMap<String, JavaMethod>(), new TreeMap<String, JavaMethod>() };

	public InstanceJavaMembers(Scriptable scope, Class< ? > cl)
	{
		this(scope, cl, true);
	}

	public InstanceJavaMembers(Scriptable scope, Class< ? > cl, boolean scriptMembers)
	{
		this(scope, cl, scriptMembers, null);
	}

	/**
	 * @param declaringClass when not null, only the methods with the name and parameters of one of its methods
	 */
	protected InstanceJavaMembers(Scriptable scope, Class< ? > cl, boolean scriptMembers, Class< ? > declaringClass)
	{
		super(scope, cl);
		Map<String, List<Method>>[] byName = new Map[] { new HashMap<String, List<Method>>(), new HashMap<String, List<Method>>() };
		for (Method m : cl.getMethods())
		{
			String name = m.getName();
			if (scriptMembers)
			{
				if (!name.startsWith(SCRIPT_PREFIX)) continue;
				name = name.substring(SCRIPT_PREFIX.length());
			}
			if (name.length() == 0 || (declaringClass != null && !declares(declaringClass, m))) continue;
			Map<String, List<Method>> map = byName[Modifier.isStatic(m.getModifiers()) ? 1 : 0];
			List<Method> list = map.get(name);
			if (list == null) map.put(name, list = new ArrayList<Method>());
			list.add(m);
		}
		if (!scriptMembers)
		{
			for (Field f : cl.getFields())
			{
				fields[Modifier.isStatic(f.getModifiers()) ? 1 : 0].put(f.getName(), f);
			}
		}
		for (int s = 0; s < 2; s++)
		{
			for (Map.Entry<String, List<Method>> entry : byName[s].entrySet())
			{
				String name = entry.getKey();
				List<Method> list = entry.getValue();
				MemberBox[] boxes = new MemberBox[list.size()];
				for (int i = 0; i < boxes.length; i++)
					boxes[i] = new MemberBox(list.get(i));
				JavaMethod method = new JavaMethod(boxes, name);
				String property = propertyName(name, list.get(0));
				if (property == null)
				{
					methods[s].put(name, method);
					if (!scriptMembers) continue;
				}
				else if (!scriptMembers)
				{
					methods[s].put(name, method);
				}
				if (property != null && !fields[s].containsKey(property))
				{
					List<Method> setters = byName[s].get("set" + name.substring(name.startsWith("is") ? 2 : 3));
					MemberBox setter = setters == null ? null : new MemberBox(setters.get(0));
					fields[s].put(property, new BeanProperty(boxes[0], setter));
				}
			}
		}
	}

	private static boolean declares(Class< ? > declaringClass, Method m)
	{
		try
		{
			declaringClass.getMethod(m.getName(), m.getParameterTypes());
			return true;
		}
		catch (NoSuchMethodException e)
		{
			return false;
		}
	}

	// the property that a getter without parameters gives, else null
	private static String propertyName(String name, Method m)
	{
		if (m.getParameterTypes().length != 0 || m.getReturnType() == void.class) return null;
		int start = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
		if (start == 0 || name.length() == start) return null;
		return Character.toLowerCase(name.charAt(start)) + name.substring(start + 1);
	}

	@Override
	public Object[] getIds(boolean isStatic)
	{
		List<String> ids = getFieldIds(isStatic);
		ids.addAll(getMethodIds(isStatic));
		return ids.toArray();
	}

	public List<String> getFieldIds(boolean isStatic)
	{
		return new ArrayList<String>(fields[isStatic ? 1 : 0].keySet());
	}

	public List<String> getMethodIds(boolean isStatic)
	{
		return new ArrayList<String>(methods[isStatic ? 1 : 0].keySet());
	}

	/**
	 * @return the java.lang.reflect.Field or the BeanProperty of that name, or null
	 */
	public Object getField(String name, boolean isStatic)
	{
		return fields[isStatic ? 1 : 0].get(name);
	}

	public JavaMethod getMethod(String name, boolean isStatic)
	{
		return methods[isStatic ? 1 : 0].get(name);
	}

	/**
	 * A method of the members with its overloads.
	 */
	public static class JavaMethod extends NativeJavaMethod
	{
		private static final long serialVersionUID = 1L;

		JavaMethod(MemberBox[] methods, String name)
		{
			super(methods, name);
		}

		public Member[] getMethods()
		{
			Member[] result = new Member[methods.length];
			for (int i = 0; i < methods.length; i++)
				result[i] = new Member(methods[i]);
			return result;
		}
	}

	/**
	 * A property read (and written) through methods.
	 */
	public static class BeanProperty
	{
		private final Member getter;
		private final Member setter;

		BeanProperty(MemberBox getter, MemberBox setter)
		{
			this.getter = new Member(getter);
			this.setter = setter == null ? null : new Member(setter);
		}

		public Member getGetter()
		{
			return getter;
		}

		public Member getSetter()
		{
			return setter;
		}
	}

	/**
	 * One method (Rhino's MemberBox) as the debugger reads it.
	 */
	public static class Member
	{
		private final MemberBox box;

		Member(MemberBox box)
		{
			this.box = box;
		}

		public String getName()
		{
			return box.getName();
		}

		public Class< ? >[] getParameterTypes()
		{
			return box.argTypes;
		}

		public Class< ? > getReturnType()
		{
			return box.method().getReturnType();
		}
	}
}
