/*
 * Draws a straight line, a smoothed curve or a polygon outline inside a Swing component, chosen by
 * the shape type. The constructor copies the given polygon and marks it as needing layout. The
 * first setLocation or setBounds call moves that copy so its bounding box starts three line widths
 * in from the origin. For shape type 2 the same call also builds the control point arrays through
 * computeControlPoints. paint then uses this prepared state; for a curve it goes through
 * drawCurve, which splits each quadratic piece recursively in subdivideCurve and collects the
 * drawn points into curvePoints.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.component.ComponentFactory;
import com.pritalia.j2db.ui.IComponent;
import com.pritalia.j2db.util.Utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;

import javax.swing.JComponent;

/**
 * Class to display a line with a specified shape type in a form.
 */
public class CurvedLine extends JComponent implements IComponent
{
	/**
	 * May be null, in which case getFontMetrics uses the component's own metrics.
	 */
	protected IApplication application;

	// the flatness of subdivisions
	protected int flatness = 2;

	// the curve to be drawn
	protected Polygon curvePoints;

	// bezier coordinates
	protected int[] bezierX, bezierY;
	/**
	 * Set to 2 * pointCount - 3 by computeControlPoints, so 5 input points give 7 control points.
	 */
	protected int bezierCount;

	// coordinates of mid-point 
	protected int midX, midY;

	/**
	 * 0 draws the first segment, 2 draws a curve, and any other value fills and outlines the
	 * polygon.
	 */
	protected int shapeType;
	/**
	 * Stroke width, and also the margin added to each side of the bounds; zero or less suppresses
	 * the outline.
	 */
	protected int lineWidth;

	// the polygon of this shape
	protected Polygon polygon;

	// points and total number of points 
	protected int[] pointsX, pointsY;
	/**
	 * Copied from polygon.npoints in updateCurve, and only for shape type 2.
	 */
	protected int pointCount;

	/**
	 * True until the first setLocation or setBounds call, so the translation and control points
	 * are computed once.
	 */
	protected boolean needsLayout;
	/**
	 * Keys for the runtime properties read in getFontMetrics and for the client property read in
	 * getId.
	 */
	private static final String[] strings;

	// decode the XOR-encoded strings
	static
	{
		String[] s = new String[3];
		char[] c = "".toCharArray();
		for (int i = 0; i < c.length; i++)
		{
			int x;
			// The XOR key cycles through the five case values by character position, repeating
			// every five characters.
			switch (i % 5)
			{
				case 0 :
					x = 76;
					break;
				case 1 :
					x = 86;
					break;
				case 2 :
					x = 10;
					break;
				case 3 :
					x = 107;
					break;
				default :
					x = 121;
			}
			c[i] = (char)(c[i] ^ x);
		}
		s[0] = new String(c).intern();
		c = "".toCharArray();
		for (int i = 0; i < c.length; i++)
		{
			int x;
			switch (i % 5)
			{
				case 0 :
					x = 76;
					break;
				case 1 :
					x = 86;
					break;
				case 2 :
					x = 10;
					break;
				case 3 :
					x = 107;
					break;
				default :
					x = 121;
			}
			c[i] = (char)(c[i] ^ x);
		}
		s[1] = new String(c).intern();
		c = "".toCharArray();
		for (int i = 0; i < c.length; i++)
		{
			int x;
			switch (i % 5)
			{
				case 0 :
					x = 76;
					break;
				case 1 :
					x = 86;
					break;
				case 2 :
					x = 10;
					break;
				case 3 :
					x = 107;
					break;
				default :
					x = 121;
			}
			c[i] = (char)(c[i] ^ x);
		}
		s[2] = new String(c).intern();
		strings = s;
	}

	/**
	 * Constructs the shape component
	 */
	public CurvedLine(IApplication app, int sType, int lWidth, Polygon polygon)
	{
		this.application = app;
		this.shapeType = sType;
		this.lineWidth = lWidth;
		// The new Polygon gets its own arrays, so the translate calls in updateCurve leave the
		// caller's polygon untouched.
		this.polygon = new Polygon(polygon.xpoints, polygon.ypoints, polygon.npoints);
		this.needsLayout = true;
		setBackground(java.awt.Color.white);
		setForeground(java.awt.Color.black);
	}

	@Override
	public FontMetrics getFontMetrics(Font font)
	{
		// The Graphics stored in the runtime properties is used only when the application exists
		// and its flag property is true; otherwise, or when that Graphics is null, the component's
		// own metrics apply.
		if (application == null || !Utils.getAsBoolean(application.getRuntimeProperties().get(strings[0])))
		{
			return super.getFontMetrics(font);
		}
		Graphics g = (Graphics)application.getRuntimeProperties().get(strings[1]);
		if (g != null)
		{
			return g.getFontMetrics(font);
		}
		return super.getFontMetrics(font);
	}

	@Override
	public void setLocation(int x, int y)
	{
		// Moves up and left by one line width, so a stroke centred on the path is not clipped at
		// the top or left edge.
		super.setLocation(x - lineWidth, y - lineWidth);
		updateCurve();
	}

	@Override
	public void setBounds(int x, int y, int w, int h)
	{
		// Grows the bounds by one line width on every side; for example, x=10, w=100 and
		// lineWidth=3 give x=7 and width 106.
		super.setBounds(x - lineWidth, y - lineWidth, w + 2 * lineWidth, h + 2 * lineWidth);
		updateCurve();
	}

	private void updateCurve()
	{
		if (this.needsLayout)
		{
			java.awt.Rectangle bounds = this.polygon.getBounds();

			// translate the polygon
			this.polygon.translate(-bounds.x, -bounds.y);
			// Together with the previous translate, this puts the bounding box at (3*lineWidth,
			// 3*lineWidth); with bounds at (50,40) and lineWidth 2, the point (50,40) moves to
			// (6,6).
			this.polygon.translate(3 * lineWidth, 3 * lineWidth);
			this.needsLayout = false;

			// recompute it's bezier points in the case of a curve (shape type 2)
			if (this.shapeType == 2 && this.polygon.npoints != 0)
			{
				pointCount = this.polygon.npoints;
				// These arrays are the polygon's own, so the control points use the translated
				// coordinates.
				pointsX = this.polygon.xpoints;
				pointsY = this.polygon.ypoints;
				// The size 4n-1 leaves room beyond the 2n-3 entries that computeControlPoints
				// writes.
				bezierX = new int[pointCount * 4 - 1];
				bezierY = new int[pointCount * 4 - 1];
				computeControlPoints();
			}
		}
	}

	/**
	 * paints the selected shape in the given graphics context 
	 */
	@Override
	public void paint(Graphics g)
	{
		boolean opaque = isOpaque();
		Color bg = getBackground();
		Color fg = getForeground();

		// The caller's stroke is restored before every return.
		Stroke st = ((Graphics2D)g).getStroke();
		((Graphics2D)g).setStroke(new BasicStroke(lineWidth));

		// if line (shape type 0)
		if (shapeType == 0)
		{
			// The first two points are the only ones drawn.
			if (lineWidth <= 0 || fg == null || this.polygon.xpoints.length <= 1 || this.polygon.ypoints.length <= 1)
			{
				((Graphics2D)g).setStroke(st);
				return;
			}

			g.setColor(fg);
			g.drawLine(this.polygon.xpoints[0], this.polygon.ypoints[0], this.polygon.xpoints[1], this.polygon.ypoints[1]);

			// When the external flag is false, painting ends here; when it is true, painting
			// continues into the branches below.
			if (!ComponentFactory.calledFromExternal)
			{
				((Graphics2D)g).setStroke(st);
				return;
			}
		}

		if (shapeType == 2)
		{
			// Two points have no middle control point, so a straight segment replaces the curve.
			if (pointCount == 2)
			{
				drawStraightSegment(g);
				if (!ComponentFactory.calledFromExternal)
				{
					((Graphics2D)g).setStroke(st);
					return;
				}
			}

			drawCurve(g);
			if (!ComponentFactory.calledFromExternal)
			{
				((Graphics2D)g).setStroke(st);
				return;
			}
		}

		// Draws an open polyline, so the edge from the last point back to the first is not
		// stroked.
		if (this.polygon.npoints > 0)
		{
			if (opaque && bg != null)
			{
				g.setColor(bg);
				g.fillPolygon(this.polygon);
			}

			if (lineWidth > 0 && fg != null)
			{
				g.setColor(fg);
				g.drawPolyline(this.polygon.xpoints, this.polygon.ypoints, this.polygon.npoints);
			}
		}

		((Graphics2D)g).setStroke(st);
	}

	/**
	 * Draws one quadratic Bezier piece by halving it. The midpoints of the two control legs give
	 * E, the point on the curve at t=0.5. Each half is split again while its control point lies
	 * more than flatness away (x distance plus y distance) from the midpoint of that half's chord.
	 * Every drawn piece appends its end point to curvePoints, which drawCurve creates beforehand.
	 * Integer division truncates all of these midpoints.
	 */
	protected void subdivideCurve(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		// subdivide the curve start->p2 & p2->end
		int mx1p2 = (x1 + x2) / 2;
		int my1p2 = (y1 + y2) / 2;
		int mx2p3 = (x2 + x3) / 2;
		int my2p3 = (y2 + y3) / 2;
		int mxE = (mx1p2 + mx2p3) / 2;
		// For (0,0), (10,10), (20,0), the leg midpoints are (5,5) and (15,5), so E is (10,5).
		int myE = (my1p2 + my2p3) / 2;

		// subdivision Start -> p2 -> E
		int mxpS = (x1 + mxE) / 2;
		int mypS = (y1 + myE) / 2;
		// In that example, mxpS,mypS is (5,2) and the distance is 0+3=3, which exceeds 2, so the
		// first half is split again.
		if (Math.abs(mx1p2 - mxpS) + Math.abs(my1p2 - mypS) > flatness)
		{
			subdivideCurve(g, x1, y1, mx1p2, my1p2, mxE, myE);
			if (ComponentFactory.calledFromExternal)
			{
				g.drawLine(x1, y1, mxE, myE);
				curvePoints.addPoint(mxE, myE);
			}
		}
		else
		{
			g.drawLine(x1, y1, mxE, myE);
			curvePoints.addPoint(mxE, myE);
		}

		// subdivision E -> p2 -> End
		int mxpE = (x3 + mxE) / 2;
		int mypE = (y3 + myE) / 2;
		if (Math.abs(mx2p3 - mxpE) + Math.abs(my2p3 - mypE) > flatness)
		{
			subdivideCurve(g, mxE, myE, mx2p3, my2p3, x3, y3);
			if (!ComponentFactory.calledFromExternal) return;
		}
		g.drawLine(mxE, myE, x3, y3);
		curvePoints.addPoint(x3, y3);
	}

	/**
	 * Takes control points in steps of two and treats each triple 2i, 2i+1, 2i+2 as one quadratic
	 * piece, so n input points give n-2 pieces. The collected points are then filled with the
	 * background and stroked again in the foreground.
	 */
	protected void drawCurve(Graphics g)
	{
		Color bg = getBackground();
		Color fg = getForeground();
		int extraPoints = pointCount - 2;
		curvePoints = new Polygon();

		g.setColor(fg);
		for (int i = 0; i <= extraPoints - 1; i++)
		{
			subdivideCurve(g, bezierX[2 * i], bezierY[2 * i], bezierX[2 * i + 1], bezierY[2 * i + 1], bezierX[2 * i + 2], bezierY[2 * i + 2]);
			if (ComponentFactory.calledFromExternal) break;
		}

		g.setColor(bg);
		g.fillPolygon(curvePoints);

		g.setColor(fg);
		g.drawPolyline(curvePoints.xpoints, curvePoints.ypoints, curvePoints.npoints);
	}

	protected void drawStraightSegment(Graphics g)
	{
		g.setColor(getForeground());
		g.drawLine(bezierX[0], bezierY[0], bezierX[1], bezierY[1]);
	}

	/**
	 * With four or more points, the first and last input points are kept at the ends. Each
	 * interior point goes to an odd index as a control point. Each even index 2 to 2n-6 gets a
	 * joint computed by computeMidpoint on the segment between two interior points. Fewer than
	 * four points are copied unchanged.
	 */
	protected void computeControlPoints()
	{
		// define number of bezier points to be computed
		if (pointCount == 2)
		{
			bezierCount = 2;
		}
		if (pointCount == 3) bezierCount = 3;
		bezierCount = 2 * pointCount - 3;
		if (bezierX == null || bezierY == null) return;

		// compute bezier points

		if (pointCount >= 4 && bezierCount > 0)
		{
			bezierX[0] = pointsX[0];
			bezierY[0] = pointsY[0];
			bezierX[bezierCount - 1] = pointsX[pointCount - 1];
			bezierY[bezierCount - 1] = pointsY[pointCount - 1];
			// With 4 points the result is p0, p1, q, p2, p3, where q lies between p1 and p2; this
			// gives the pieces (p0,p1,q) and (q,p2,p3).
			for (int i = 0; i <= pointCount - 4; i++)
			{
				// compute point q
				computeMidpoint(pointsX[i], pointsY[i], pointsX[i + 1], pointsY[i + 1], pointsX[i + 2], pointsY[i + 2]);
				// compute control point
				bezierX[2 * (i + 1)] = midX;
				bezierY[2 * (i + 1)] = midY;
				if (ComponentFactory.calledFromExternal) break;
			}

			for (int i = 1; i <= pointCount - 2; i++)
			{
				bezierX[2 * i - 1] = pointsX[i];
				bezierY[2 * i - 1] = pointsY[i];
				if (ComponentFactory.calledFromExternal) break;
			}
			if (!ComponentFactory.calledFromExternal) return;
		}

		if (pointCount < 4)
		{
			for (int i = 0; i < pointCount; i++)
			{
				bezierX[i] = pointsX[i];
				bezierY[i] = pointsY[i];
				if (ComponentFactory.calledFromExternal) break;
			}
		}

	}

	/**
	 * Places a point on the segment from the second point to the third. The ratio comes from the
	 * two leg lengths: lambda3 = |p2p3| / (|p1p2| + |p2p3|), and the result is lambda3*p2 +
	 * (1-lambda3)*p3. For example, legs of 30 and 10 give 0.25, so the point lies three quarters
	 * of the way toward p3.
	 */
	protected void computeMidpoint(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		double s;
		double lambda1 = distance(x1, y1, x2, y2);
		double lambda2 = distance(x2, y2, x3, y3);
		double lambda = lambda1 + lambda2;
		double lambda3;

		// if lambda is 5 or less, the midpoint falls on the end point
		if (lambda > 5.0)
		{
			lambda3 = lambda2 / lambda;
		}
		else
		{
			lambda3 = 0.0;
		}

		s = 1.0 - lambda3;

		// The int cast truncates toward zero.
		midX = (int)(lambda3 * x2 + s * x3);
		midY = (int)(lambda3 * y2 + s * y3);
	}

	private double distance(int x1, int y1, int x2, int y2)
	{
		double dx = x1 - x2;
		double dy = y1 - y2;
		return Math.sqrt(dx * dx + dy * dy);
	}

	public void setComponentEnabled(boolean b)
	{
		setEnabled(b);
	}

	public void setComponentVisible(boolean b)
	{
		setVisible(b);
	}

	public String getId()
	{
		// Returns null when no client property is stored under that key.
		return (String)getClientProperty(strings[2]);
	}

}
