/*
 * Edits a Dimension in a borderless text field holding width and height separated by a comma, the
 * field itself serving as the custom editor. getValue reparses the current text each time, so
 * typed changes reach the value only when it is read.
 */
package com.pritalia.j2db.develop.property;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyEditor;
import java.util.StringTokenizer;

import javax.swing.JTextField;

public class DimensionEditor extends JTextField implements PropertyEditor
{

	private Dimension dimension = new Dimension();

	public DimensionEditor()
	{
		setBorder(null);
	}

	public void setAsText(String str)
	{
		// Missing parts stay 0, and a part that does not parse stops parsing there: "12,30" gives
		// 12 by 30, while "12, 30" gives 12 by 0 because " 30" is not an integer.
		int width = 0;
		int height = 0;
		try
		{
			StringTokenizer tokens = new StringTokenizer(str, ","); //$NON-NLS-1$
			if (tokens.hasMoreTokens())
			{
				width = Integer.parseInt(tokens.nextToken());
			}
			if (tokens.hasMoreTokens())
			{
				height = Integer.parseInt(tokens.nextToken());
			}
		}
		catch (NumberFormatException e)
		{
		}
		setValue(new Dimension(width, height));
	}

	public String getAsText()
	{
		return "" + dimension.width + "," + dimension.height; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getJavaInitializationString()
	{
		return ""; //$NON-NLS-1$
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
		return dimension;
	}

	public void setValue(Object obj)
	{
		// A value that is not a Dimension, null included, is ignored and leaves both value and
		// text unchanged.
		if (obj instanceof Dimension)
		{
			dimension = (Dimension)obj;
			setText(getAsText());
		}
	}

}
