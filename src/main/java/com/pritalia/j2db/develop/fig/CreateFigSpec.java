package com.pritalia.j2db.develop.fig;

import com.pritalia.j2db.develop.Editor;
import com.pritalia.j2db.persistence.Shape;

import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * Feedback fig of a free-hand (ink) shape being drawn: the points the mouse passed, for the new shape.
 */
public class CreateFigSpec extends Fig
{
	private final Shape shape;
	private final Polygon points = new Polygon();

	public CreateFigSpec(Editor editor, int x, int y, Shape shape)
	{
		super(editor, x, y, 1, 1);
		this.shape = shape;
		points.addPoint(x, y);
	}

	/**
	 * Draw on to the point: it is added to the line and the bounds grow to hold it.
	 */
	public void moveTo(int x, int y)
	{
		points.addPoint(x, y);
		Rectangle r = points.getBounds();
		setBounds(r.x, r.y, r.width + 1, r.height + 1);
	}

	@Override
	public void paint(Graphics g)
	{
		if (lineColor != null)
		{
			g.setColor(lineColor);
			g.drawPolyline(points.xpoints, points.ypoints, points.npoints);
		}
	}
}
