package com.pritalia.j2db.develop.property;

import com.pritalia.j2db.util.Debug;

import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The property editors of the designer's property view: the editors registered per property type (the developer
 * registers font, border, dimension, insets and point) and the editors that a property names, made once per property
 * until {@link #flushCachedItems()}.
 */
public class SpecialPropertyEditorManager
{
	private static final Map<Class, Class> registered = new HashMap<Class, Class>();
	private static final Map<String, PropertyEditor> cache = new HashMap<String, PropertyEditor>();

	private SpecialPropertyEditorManager()
	{
	}

	public static synchronized void registerEditor(Class type, Class editorClass)
	{
		if (editorClass == null) registered.remove(type);
		else registered.put(type, editorClass);
	}

	/**
	 * @return a new editor for the type: the one registered for it or for a type it extends, else the JDK's
	 */
	public static synchronized PropertyEditor findEditor(Class type)
	{
		Class editorClass = registered.get(type);
		for (Iterator<Map.Entry<Class, Class>> it = registered.entrySet().iterator(); editorClass == null && it.hasNext();)
		{
			Map.Entry<Class, Class> entry = it.next();
			if (entry.getKey().isAssignableFrom(type)) editorClass = entry.getValue();
		}
		if (editorClass == null) return PropertyEditorManager.findEditor(type);
		return create(editorClass, null);
	}

	/**
	 * @return the editor of the class the descriptor names, made with the developer when it takes one
	 */
	public static synchronized PropertyEditor getEditor(PropertyDescriptor pd, Object developer)
	{
		Class editorClass = pd.getPropertyEditorClass();
		if (editorClass == null) return null;
		// one per property: the property model configures it with the property's own choices
		String key = editorClass.getName() + '/' + pd.getName();
		PropertyEditor editor = cache.get(key);
		if (editor == null)
		{
			editor = create(editorClass, developer);
			if (editor != null) cache.put(key, editor);
		}
		return editor;
	}

	public static synchronized void flushCachedItems()
	{
		cache.clear();
	}

	private static PropertyEditor create(Class editorClass, Object developer)
	{
		try
		{
			Constructor[] constructors = editorClass.getConstructors();
			for (Constructor c : constructors)
			{
				Class[] types = c.getParameterTypes();
				if (developer != null && types.length == 1 && types[0].isInstance(developer)) return (PropertyEditor)c.newInstance(developer);
			}
			return (PropertyEditor)editorClass.getConstructor().newInstance();
		}
		catch (Exception e)
		{
			Debug.error(e);
			return null;
		}
	}
}
