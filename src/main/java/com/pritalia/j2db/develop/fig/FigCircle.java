/*
 * Draws an ellipse inside the figure's bounds and hit-tests against that ellipse, not the whole
 * rectangle. A point must first pass the inherited containsPoint test.
 */
package com.pritalia.j2db.develop.fig;

import com.pritalia.j2db.develop.Editor;

import java.awt.Color;
import java.awt.Graphics;

public class FigCircle extends Fig
{

	public static final double CIRCLE_ADJUST_RADIUS = 0.1;

	public FigCircle(Editor editor, int x, int y, int width, int height)
	{
		super(editor, x, y, width, height);
	}

	public FigCircle(Editor editor, int x, int y, int width, int height, Color fc, Color lc)
	{
		super(editor, x, y, width, height, fc, lc);
	}

	@Override
	public void paint(Graphics g)
	{
		if (filled && fillColor != null)
		{
			g.setColor(fillColor);
			g.fillOval(x, y, width, height);
		}

		if (lineWidth > 0 && lineColor != null)
		{
			g.setColor(lineColor);
			// Taking lineWidth off the width and height pulls the outline's right and bottom edges
			// inward.
			g.drawOval(x, y, width - lineWidth, height - lineWidth);
		}
	}

	@Override
	public boolean containsPoint(int x, int y)
	{
		if (!super.containsPoint(x, y))
		{
			return false;
		}

		// distance from the centre, scaled so the ellipse edge is at 1
		double nx = (double)((this.x + (width / 2)) - x) * 2 / width;
		double ny = (double)((this.y + (height / 2)) - y) * 2 / height;

		// Example: with width 100 at x 0, a point at x 100 gives nx = (50 - 100) * 2 / 100 = -1;
		// the 1.01 bound still accepts points just past the edge.
		return (nx * nx + ny * ny) <= 1.01;
	}
	private static final String label = "".intern();

	@Override
	public String toString()
	{
		return label;
	}
}
