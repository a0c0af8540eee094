package com.pritalia.j2db.develop.paint;

import java.awt.Graphics;

/**
 * Painting helpers of the form designer.
 */
public class PaintUtils
{
	/**
	 * Draws a dashed line from (x1, y1) to (x2, y2): dashes of the dash length with gaps of the gap length.
	 */
	public static void drawDashedLine(Graphics g, int dash, int gap, int x1, int y1, int x2, int y2)
	{
		double length = Math.hypot(x2 - x1, y2 - y1);
		if (length == 0 || dash <= 0) return;
		double dx = (x2 - x1) / length, dy = (y2 - y1) / length;
		for (double d = 0; d < length; d += dash + Math.max(gap, 0))
		{
			double e = Math.min(d + dash, length);
			g.drawLine((int)Math.round(x1 + dx * d), (int)Math.round(y1 + dy * d), (int)Math.round(x1 + dx * e), (int)Math.round(y1 + dy * e));
		}
	}
}
