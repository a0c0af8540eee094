/*
 * A text field that is its own property editor for a Point written as x,y. setValue writes the
 * point's text into the field, and getValue parses whatever the field holds at that moment, so
 * typed text becomes the value.
 */
package com.pritalia.j2db.develop.property;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyEditor;
import java.util.StringTokenizer;

import javax.swing.JTextField;

/**
 * Edits a location as "x,y" in the property sheet.
 */
public class PointEditor extends JTextField implements PropertyEditor
{
	private Point point = new Point();

	public PointEditor()
	{
		setBorder(null);
	}

	public void setAsText(String str)
	{
		int x = 0;
		int y = 0;
		try
		{
			StringTokenizer tokens = new StringTokenizer(str, ",");
			if (tokens.hasMoreTokens()) x = Integer.parseInt(tokens.nextToken().trim());
			// Parsing stops at the first bad number: "5,abc" gives 5,0 and "abc,7" gives 0,0, and
			// a missing y is 0.
			if (tokens.hasMoreTokens()) y = Integer.parseInt(tokens.nextToken().trim());
		}
		catch (NumberFormatException e)
		{
			// a bad number counts as 0
		}
		setValue(new Point(x, y));
	}

	public String getAsText()
	{
		return "" + point.x + "," + point.y;
	}

	public String getJavaInitializationString()
	{
		return "";
	}

	public String[] getTags()
	{
		return null;
	}

	public boolean isPaintable()
	{
		return false;
	}

	public void paintValue(Graphics gfx, Rectangle box)
	{
		// not paintable
	}

	public boolean supportsCustomEditor()
	{
		return true;
	}

	public Component getCustomEditor()
	{
		return this;
	}

	public Object getValue()
	{
		setAsText(getText());
		return point;
	}

	public void setValue(Object obj)
	{
		// Anything but a Point, null included, is ignored, and the old point stays.
		if (obj instanceof Point)
		{
			point = (Point)obj;
			setText(getAsText());
		}
	}
}
