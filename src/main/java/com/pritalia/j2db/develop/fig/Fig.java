package com.pritalia.j2db.develop.fig;

import com.pritalia.j2db.develop.Editor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * A figure on the form designer's canvas: a rectangle with fill and line colours, owned by an editor.
 */
public class Fig
{
	protected final Editor editor;
	protected int x;
	protected int y;
	protected int width;
	protected int height;
	protected boolean filled;
	protected Color fillColor;
	protected Color lineColor;
	protected int lineWidth = 1;

	public Fig(Editor editor, int x, int y, int width, int height)
	{
		this(editor, x, y, width, height, null, Color.black);
	}

	public Fig(Editor editor, int x, int y, int width, int height, Color fc, Color lc)
	{
		this.editor = editor;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.fillColor = fc;
		this.lineColor = lc;
		this.filled = fc != null;
	}

	public void paint(Graphics g)
	{
		if (filled && fillColor != null)
		{
			g.setColor(fillColor);
			g.fillRect(x, y, width, height);
		}
		if (lineWidth > 0 && lineColor != null)
		{
			g.setColor(lineColor);
			g.drawRect(x, y, width - lineWidth, height - lineWidth);
		}
	}

	public boolean containsPoint(int px, int py)
	{
		return px >= x && py >= y && px < x + width && py < y + height;
	}

	public Rectangle getBounds()
	{
		return new Rectangle(x, y, width, height);
	}

	public void setBounds(int x, int y, int w, int h)
	{
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
	}

	/**
	 * @return the state to give back to {@link #restoreState(Object)}: the bounds
	 */
	public Object saveState()
	{
		return getBounds();
	}

	public void restoreState(Object state)
	{
		Rectangle r = (Rectangle)state;
		setBounds(r.x, r.y, r.width, r.height);
	}

	/**
	 * Called before the fig is moved: it takes its limits anew.
	 */
	public void resetState()
	{
		updateLimits();
	}

	/**
	 * Compute the area the fig may be moved in; a plain fig has no limits.
	 */
	public void updateLimits()
	{
	}

	protected boolean selected;

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	/**
	 * @return whether the fig's handles resize it; a plain fig can be resized
	 */
	public boolean isResizable()
	{
		return true;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/**
	 * @return whether the fig lies (partly) in the area, so a press or a rubber band there reaches it
	 */
	public boolean intersects(Rectangle r)
	{
		return getBounds().intersects(r);
	}

	/**
	 * @return whether the fig lies wholly in the area
	 */
	public boolean isInside(Rectangle r)
	{
		return r.contains(getBounds());
	}

	/**
	 * @param mx the x of the mouse, my its y; x and y the point the hit is looked for from
	 * @return what a press at the mouse hits: 0 nothing, 1 the fig's body, 2 a part of the fig that takes the press
	 *         itself (a divider or label)
	 */
	protected int getHitType(int mx, int my, int x, int y)
	{
		return containsPoint(mx, my) ? 1 : 0;
	}

	/**
	 * @return what a press at the point hits (see {@link #getHitType(int, int, int, int)})
	 */
	public int hitAt(int mx, int my)
	{
		return getHitType(mx, my, x, y);
	}
}
