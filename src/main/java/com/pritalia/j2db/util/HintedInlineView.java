/*
 * Paints an HTML inline view with one rendering hint value set only while it paints. paint
 * searches the Graphics2D's current hint keys for one whose text matches a stored name. If one
 * matches, it applies this view's hint value, delegates to InlineView, and clears that key again
 * afterwards.
 */
package com.pritalia.j2db.util;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.util.Iterator;

import javax.swing.text.Element;
import javax.swing.text.html.InlineView;

/**
 * a simple class to enable some rendering hints on the inline view
 *
 */
public class HintedInlineView extends InlineView
{
	/**
	 * Computed once when the class loads and compared against each hint key's toString.
	 */
	private static final String hintKeyName = decode("");

	private final String renderingHint;

	public HintedInlineView(Element elem, String renderingHint)
	{
		super(elem);
		this.renderingHint = renderingHint;
	}

	// XOR with a repeating five value key
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 71;
					break;
				case 1 :
					key = 113;
					break;
				case 2 :
					key = 78;
					break;
				case 3 :
					key = 33;
					break;
				default :
					key = 10;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public void paint(Graphics graphics, Shape allocation) //Overriding the paint method to apply the rendering hint while painting
	{
		RenderingHints.Key k = null;
		Graphics2D g2d = null;
		try
		{
			Object hintKeyObj = null;
			if (graphics instanceof Graphics2D)
			{
				g2d = (Graphics2D)graphics;
				Iterator<Object> it = g2d.getRenderingHints().keySet().iterator();
				while (it.hasNext())
				{
					Object obj = it.next();
					// The loop has no break, so if several keys match, the last one found is used.
					if (hintKeyName.equals(obj.toString()))
					{
						hintKeyObj = obj;
					}
				}
				if (hintKeyObj != null)
				{
					k = (RenderingHints.Key)hintKeyObj;
					g2d.setRenderingHint(k, renderingHint);
				}
			}
			super.paint(graphics, allocation);
		}
		catch (Exception e)
		{
			// Painting errors are logged and swallowed, so one failing view does not stop the rest
			// of the paint.
			Debug.error(e);
		}
		finally
		{
			// Reset only when a key was actually set, so graphics with no matching key keep their
			// hints.
			if (g2d instanceof Graphics2D && k != null)
			{
				g2d.setRenderingHint(k, null);
			}
		}

	}
}
