package com.pritalia.j2db.develop.node;

import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;

import javax.swing.Icon;

/**
 * A node of the debugger's tree or list: a name shown, its kind, the code that it stands for (its key, put in a
 * script when pasted), a sample of its use, a tooltip, the object it shows (a persist, a table, members ...) and an
 * icon.
 */
public class DebuggerNode
{
	private final String name;
	private final UserNodeType type;
	private final String key;
	private final String sample;
	private final String toolTip;
	private final Object object;
	private final Icon icon;
	private Form form;

	public DebuggerNode(String name, UserNodeType type, String key, String sample)
	{
		this(name, type, key, sample, null, null, null);
	}

	public DebuggerNode(String name, UserNodeType type, Object object, Icon icon)
	{
		this(name, type, name, null, null, object, icon);
	}

	public DebuggerNode(String name, UserNodeType type, String key, String sample, Object object, Icon icon)
	{
		this(name, type, key, sample, null, object, icon);
	}

	public DebuggerNode(String name, UserNodeType type, String key, String sample, String toolTip, Object object, Icon icon)
	{
		this.name = name;
		this.type = type;
		this.key = key;
		this.sample = sample;
		this.toolTip = toolTip;
		this.object = object;
		this.icon = icon;
		if (object instanceof Form) form = (Form)object;
		else if (object instanceof IPersist && ((IPersist)object).getParent() instanceof Form) form = (Form)((IPersist)object).getParent();
	}

	public String getName()
	{
		return name;
	}

	public UserNodeType getType()
	{
		return type;
	}

	public String getKey()
	{
		return key;
	}

	public String getSample()
	{
		return sample;
	}

	public String getToolTip()
	{
		return toolTip;
	}

	public Object getObject()
	{
		return object;
	}

	public Icon getIcon()
	{
		return icon;
	}

	/**
	 * @return the form whose scope the node is in, or null
	 */
	public Form getForm()
	{
		return form;
	}

	public void setForm(Form form)
	{
		this.form = form;
	}

	/**
	 * @return the text of the status bar when the node is selected: its sample, else its key
	 */
	public String getStatusText()
	{
		return sample != null && sample.length() > 0 ? sample : key;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof DebuggerNode)) return false;
		DebuggerNode other = (DebuggerNode)o;
		return type == other.type && equal(name, other.name) && equal(key, other.key) && equal(object, other.object);
	}

	private static boolean equal(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode()
	{
		return (name == null ? 0 : name.hashCode()) ^ (type == null ? 0 : type.hashCode());
	}

	@Override
	public String toString()
	{
		return name;
	}
}
