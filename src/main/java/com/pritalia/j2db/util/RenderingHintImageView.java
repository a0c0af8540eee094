/*
 * Image view that paints under one extra rendering hint: it looks for a hint key on the Graphics2D
 * whose text equals a fixed name, sets that key to the configured value while the parent paints,
 * and afterwards sets it to null.
 */
package com.pritalia.j2db.util;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints.Key;
import java.awt.Shape;
import java.util.Iterator;

import javax.swing.text.Element;

public class RenderingHintImageView extends ResolvingImageView
{
	private final String renderingHintValue;

	public RenderingHintImageView(Element elem, String renderingHintValue, com.pritalia.j2db.ResourceUrlHandler url2Image)
	{
		super(elem, url2Image);
		this.renderingHintValue = renderingHintValue;
	}

	/**
	 * Draws this element in the given shape, with the configured rendering
	 * hint value set on the Graphics2D context while painting.
	 */
	public void paint(Graphics g, Shape shape)
	{
		boolean flowFlag = PritaliaException.flowFlag;
		Key hintKey = null;
		Graphics2D g2D = null;
		try
		{
			if (g instanceof Graphics2D)
			{
				g2D = (Graphics2D) g;
				//find key - Object
				for (Iterator it = g2D.getRenderingHints().keySet().iterator(); it.hasNext();)
				{
					Object key = it.next();
					// Keys match by toString text; a match does not stop the loop, so the last
					// matching key wins.
					if (renderingHintName.equals(key.toString()))
					{
						hintKey = (Key) key;
					}
					if (flowFlag)
						break;
				}
				if (hintKey != null)
				{
					g2D.setRenderingHint(hintKey, renderingHintValue);
				}
			}

			super.paint(g, shape);
		}
		catch (Exception ex)
		{
			// Failures in lookup or painting are logged, not rethrown.
			Debug.error(ex);
		}
		finally
		{
			if (g2D != null && hintKey != null)
			{
				g2D.setRenderingHint(hintKey, null);
			}
		}
	}
	private static final String renderingHintName;
	/**
	 * Built once at class load by XORing each literal character with a repeating key table.
	 */
	static
	{
		char[] string = "".toCharArray();
		int keys[] = new int[]
		{100, 54, 98, 18, 80 };
		for (int fi = 0, fil = string.length; fi < fil; ++fi)
		{
			string[fi] = (char) (string[fi] ^ keys[fi % keys.length]);
		}
		String value = new String(string).intern();
		renderingHintName = value;
	}
}
