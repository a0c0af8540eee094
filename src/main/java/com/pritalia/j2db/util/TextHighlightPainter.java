package com.pritalia.j2db.util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.View;

class TextHighlightPainter extends DefaultHighlighter.DefaultHighlightPainter
{
	final HighlightOwner owner;

	/**
	 * Creates a new TextHighlightPainter object.
	 * 
	 * @param b
	 */
	TextHighlightPainter(HighlightOwner owner, Color b)
	{
		super(b);
		this.owner = owner;
	}

	@Override
	public Shape paintLayer(Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c, View view)
	{
		Color color = getColor();

		// Get the bounding box of the region to draw the block highlight for.
		Rectangle alloc = null;
		if (color == null)
		{
			g.setColor(c.getSelectionColor());
		}
		else
		{
			g.setColor(color);
		}
		if (offs0 == view.getStartOffset() && offs1 == view.getEndOffset())
		{
			// Contained in view, can just use bounds.
			if (bounds instanceof Rectangle)
			{
				alloc = (Rectangle)bounds;
			}
			else
			{
				alloc = bounds.getBounds();
			}
		}
		else
		{
			// Should only render part of View.
			try
			{
				// --- determine locations ---
				Shape shape = view.modelToView(offs0, Position.Bias.Forward, offs1, Position.Bias.Backward, bounds);
				alloc = (shape instanceof Rectangle) ? (Rectangle)shape : shape.getBounds();
			}
			catch (BadLocationException e)
			{
				// can't render
				alloc = null;
			}
		}

		// paint the caret rect and border
		if (alloc != null)
		{
			g.drawRect(alloc.x, alloc.y, alloc.width - 1, alloc.height);
			return alloc;
		}
		else
		{
			return null;
		}
	}
}
