package com.pritalia.j2db.scripting;

import java.awt.Point;

/**
 * The event a client hands to a solution's event method: its type, the form and element it happened on, the key modifiers, the location
 * and the data of the event (e.g. the selected components).
 */
public class JSEvent
{
	private JSEventType type;
	private String formName;
	private String elementName;
	private int modifiers;
	private Point location;
	private Object data;

	public JSEventType getType()
	{
		return type;
	}

	public void setType(JSEventType type)
	{
		this.type = type;
	}

	public String getFormName()
	{
		return formName;
	}

	public void setFormName(String formName)
	{
		this.formName = formName;
	}

	public String getElementName()
	{
		return elementName;
	}

	public void setElementName(String elementName)
	{
		this.elementName = elementName;
	}

	public int getModifiers()
	{
		return modifiers;
	}

	public void setModifiers(int modifiers)
	{
		this.modifiers = modifiers;
	}

	public Point getLocation()
	{
		return location;
	}

	public void setLocation(Point location)
	{
		this.location = location;
	}

	public Object getData()
	{
		return data;
	}

	public void setData(Object data)
	{
		this.data = data;
	}
}
