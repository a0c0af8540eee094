/*
 * Caret that underlines the character at the caret position instead of drawing the usual bar, and
 * falls back to the default caret for other characters. paint and damage run the same character
 * test, so the repainted area matches what is drawn.
 */
package com.pritalia.j2db.dataui;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;

class BlockCaret extends DefaultCaret
{
	/**
	 * @see javax.swing.text.DefaultCaret#paint(java.awt.Graphics)
	 */
	@Override
	public void paint(Graphics g)
	{
		if (isVisible())
		{
			try
			{
				JTextComponent comp = getComponent();
				String str = comp.getDocument().getText(getDot(), 1);
				// Passes for any non-whitespace character or a plain space. A newline or tab trims
				// to empty, so it keeps the default bar.
				if (str.trim().length() != 0 || " ".equals(str))
				{
					Rectangle r = comp.modelToView(getDot());
					FontMetrics fm = g.getFontMetrics();
					g.setColor(comp.getCaretColor());
					int charWidth = fm.charWidth(str.charAt(0));
					// The underline sits two pixels above the bottom of the character box and is
					// as wide as that character.
					g.drawLine(r.x, r.y + r.height - 2, r.x + charWidth - 1, r.y + r.height - 2);
				}
				else
					super.paint(g);
			}
			catch (BadLocationException e)
			{
			}
		}
	}

	/**
	 * @see javax.swing.text.DefaultCaret#damage(java.awt.Rectangle)
	 */
	@Override
	protected synchronized void damage(Rectangle r)
	{
		if (r != null)
		{
			try
			{
				JTextComponent comp = getComponent();
				String str = comp.getDocument().getText(getDot(), 1);
				if (str.trim().length() != 0 || " ".equals(str))
				{
					x = r.x;
					y = r.y;
					FontMetrics fm = comp.getFontMetrics(comp.getFont());
					// The width of 'w' serves as a wide glyph, so the repaint area covers the
					// underline.
					width = fm.charWidth('w');
					height = r.height;
					repaint();
				}
				else
					super.damage(r);
			}
			catch (BadLocationException e)
			{
			}
		}
	}

}
