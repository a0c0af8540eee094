/*
 * Shows a form part's lower boundary in the editor as a fixed-height divider that can be dragged.
 * Moving it through setBounds clamps the y to limits from updateLimits and writes that y back as
 * the part's height. stateChanged works the other way: it repositions from the part's stored
 * height, then has the form recheck its parts and refreshes the editor. paint draws the part name
 * twice and a dashed line, and the label width it records drives getHitType.
 */
package com.pritalia.j2db.develop.fig;

import com.pritalia.j2db.J2DBClient;
import com.pritalia.j2db.develop.Editor;
import com.pritalia.j2db.develop.paint.PaintUtils;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.ISupportSize;
import com.pritalia.j2db.persistence.Part;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.IDelegate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FigPart extends Fig implements IDelegate, ChangeListener
{
	private final Part part;
	public static final int height = 20;
	/**
	 * Created on first paint and shared by every FigPart, so its text and bounds are reset before
	 * each use.
	 */
	private static JLabel renderer = null;
	private final Color labelBackground = new Color(180, 180, 180);
	private int labelWidth;
	private int minY = 0;
	private int maxY = 0;

	public FigPart(Editor editor, Part part, int x, int y, int width, int height)
	{
		// The height argument is ignored: the figure is always FigPart.height tall and twice the
		// given width.
		super(editor, x, y, width * 2, FigPart.height);
		this.part = part;
		setSelected(false);
	}

	public void stateChanged(ChangeEvent e)
	{
		setBounds(0, ((ISupportSize)part).getSize().height, getWidth(), FigPart.height);
		Form f = (Form)part.getParent();
		try
		{
			f.checkParts();
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}
		editor.refresh();
	}

	public Object getDelegate()
	{
		return part;
	}

	@Override
	public boolean isResizable()
	{
		return false;
	}

	@Override
	public Object clone()
	{
		return null;
	}

	private static final String toStringPrefix = "".intern();

	@Override
	public String toString()
	{
		return toStringPrefix + part.getEditorName();
	}

	@Override
	public void paint(Graphics g)
	{
		if (renderer == null)
		{
			renderer = new JLabel();
			renderer.setOpaque(true);
			renderer.setBackground(labelBackground);
			renderer.setBorder(BorderFactory.createLineBorder(Color.black));
			renderer.setFont(J2DBClient.smallFont);
		}

		renderer.setText(part.getEditorName());
		Dimension d = renderer.getPreferredSize();

		// getHitType reads this value, and it stays 0 until the first paint, so until then no
		// point can hit a label.
		labelWidth = d.width;

		g.translate(4, getHeight());
		renderer.setBounds(0, 0, labelWidth + 2, d.height);
		renderer.paint(g);
		g.translate(-4, -getHeight());

		g.translate(getWidth() / 2 + 4, getHeight());
		renderer.setBounds(0, 0, labelWidth + 2, d.height);
		renderer.paint(g);
		g.translate(-getWidth() / 2 - 4, -getHeight());

		g.setColor(Color.black);
		PaintUtils.drawDashedLine(g, 2, 2, 0, getHeight(), getWidth() / 2 + labelWidth, getHeight());
	}

	public Color getBackgroundColor()
	{
		return part.getBackground();
	}

	@Override
	public void updateLimits()
	{
		Form f = (Form)part.getParent();
		try
		{
			width = f.getSize().width * 2;
			// The 5-pixel margins keep the divider away from the part's start and end positions.
			// If an exception occurs, the previous limits stay.
			minY = f.getPartStartYPos(part.getID()) + 5;
			maxY = f.getPartEndYPos(part.getID()) - 5;
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}
	}

	@Override
	public void setBounds(int x, int y, int w, int h)
	{
		// The maxY check runs second, so it wins when the limits overlap. While both are still 0,
		// every y becomes 0, so updateLimits must run before dragging. Example: minY 105, maxY 295
		// and y 400 give 295.
		if (y < minY) y = minY;
		if (y >= maxY) y = maxY;
		((ISupportSize)part).setSize(new Dimension(getWidth(), y));
		super.setBounds(0, y, getWidth(), FigPart.height);
	}

	@Override
	public boolean intersects(Rectangle r)
	{
		// Never reports overlap with a rectangle; isInside likewise never reports containment.
		return false;
	}

	@Override
	public boolean isInside(Rectangle r)
	{
		return false;
	}

	// hits on the divider line or on either label return 2, anything else 0
	@Override
	protected int getHitType(int mx, int my, int x, int y)
	{
		// Example: with this.y at 200, the divider band accepts my from 194 to 198.
		if (my + 4 >= this.y - 2 && my + 4 <= this.y + 2) return 2;

		if (mx + 4 >= this.x && mx + 4 < labelWidth + 4 && my + 4 >= this.y && my + 4 < this.y + FigPart.height) return 2;
		if (mx + 4 >= getWidth() / 2 && mx + 4 < getWidth() / 2 + labelWidth + 4 && my + 4 >= this.y && my + 4 < this.y + FigPart.height) return 2;

		return 0;
	}
}
