/*
 * Edits an Insets in a borderless text field that is its own custom editor. setAsText needs four
 * integers in top, left, bottom, right order and otherwise leaves the value null. getValue
 * reparses the current text each time, so typed changes reach the value only when it is read.
 */
package com.pritalia.j2db.develop.property;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.beans.PropertyEditor;
import java.util.StringTokenizer;

import javax.swing.JTextField;

public class InsetsEditor extends JTextField implements PropertyEditor
{
	private static final String[] STRINGS = { decode("", 48, 65, 80, 63, 17), decode("", 48, 65, 80, 63, 17) };

	/**
	 * Null means no valid insets; getAsText then returns STRINGS[0].
	 */
	private Insets insets = null;

	// strings are stored XOR-encoded with a repeating key
	private static String decode(String encoded, int... key)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			chars[i] ^= key[i % key.length];
		}
		return new String(chars).intern();
	}

	public InsetsEditor()
	{
		setBorder(null);
	}

	public void setAsText(String str)
	{
		try
		{
			StringTokenizer tokens = new StringTokenizer(str, ""); //$NON-NLS-1$
			// Each part is required in turn, and any tokens after the fourth are ignored.
			if (tokens.hasMoreTokens())
			{
				int top = Integer.parseInt(tokens.nextToken());
				if (tokens.hasMoreTokens())
				{
					int left = Integer.parseInt(tokens.nextToken());
					if (tokens.hasMoreTokens())
					{
						int bottom = Integer.parseInt(tokens.nextToken());
						if (tokens.hasMoreTokens())
						{
							int right = Integer.parseInt(tokens.nextToken());
							setValue(new Insets(top, left, bottom, right));
							return;
						}
					}
				}
			}
		}
		catch (NumberFormatException e)
		{
		}
		// incomplete or invalid input clears the value
		insets = null;
	}

	public String getAsText()
	{
		return insets == null ? STRINGS[0]
			: "" + insets.top + "" + insets.left + "" + insets.bottom + "" + insets.right;//$NON-NLS-1$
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
		// Reparsing first means text that does not hold four integers makes this return null.
		setAsText(getText());
		return insets;
	}

	public void setValue(Object obj)
	{
		// Null clears the insets and shows STRINGS[1], while any other object that is not an
		// Insets makes the cast throw a ClassCastException.
		insets = (Insets)obj;
		if (obj instanceof Insets)
		{
			setText(getAsText());
		}
		else
		{
			setText(STRINGS[1]);
		}
	}
}
