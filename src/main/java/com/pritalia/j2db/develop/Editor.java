package com.pritalia.j2db.develop;

import com.pritalia.j2db.develop.fig.Fig;
import com.pritalia.j2db.develop.mode.ModeBase;
import com.pritalia.j2db.develop.selection.SelectionSet;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * The form designer: one tab per open form; mouse events on it go to the active mode.
 */
public class Editor extends JTabbedPane implements MouseListener, MouseMotionListener
{
	private final IDeveloper designer;
	private ModeBase mode;
	private final SelectionSet selection = new SelectionSet(this);
	private final Vector figs = new Vector();
	private boolean snapEnabled;
	private boolean gridVisible;
	private int gridSize = 10;

	public Editor(IDeveloper designer)
	{
		this.designer = designer;
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	public IDeveloper getDesigner()
	{
		return designer;
	}

	/**
	 * @return the form canvas of the selected tab (the view of its scroll pane)
	 */
	@Override
	public Component getSelectedComponent()
	{
		Component c = super.getSelectedComponent();
		if (c instanceof JScrollPane) return ((JScrollPane)c).getViewport().getView();
		return c;
	}

	public SelectionSet getSelection()
	{
		return selection;
	}

	public SelectionSet getSelectionSet()
	{
		return selection;
	}

	public SelectionSet getSelectionManager()
	{
		return selection;
	}

	public boolean isGridVisible()
	{
		return gridVisible;
	}

	public void setGridVisible(boolean gridVisible)
	{
		this.gridVisible = gridVisible;
		refresh();
	}

	public int getGridSize()
	{
		return gridSize;
	}

	/**
	 * Repaints the form canvas.
	 */
	public void refresh()
	{
		Component c = getSelectedComponent();
		if (c != null) c.repaint();
		else repaint();
	}

	/**
	 * Empties the designer when the solution closes: no forms, no figs, no selection.
	 */
	public void reset()
	{
		selection.clear();
		figs.clear();
		removeAll();
		if (mode != null) mode.clearFeedback();
	}

	/**
	 * Repaint the area of the fig on the form canvas.
	 */
	public void repaintFig(Fig fig)
	{
		Component c = getSelectedComponent();
		if (fig == null || c == null) return;
		Rectangle r = fig.getBounds();
		c.repaint(r.x - 1, r.y - 1, r.width + 2, r.height + 2);
	}

	/**
	 * @return the figs on the canvas of the open form, the top one last
	 */
	public Vector getFigs()
	{
		return figs;
	}

	public void setSnapEnabled(boolean snapEnabled)
	{
		this.snapEnabled = snapEnabled;
	}

	/**
	 * Moves the point to the nearest grid point when snapping is on.
	 */
	public void snapToGrid(Point p)
	{
		if (!snapEnabled) return;
		p.x = Math.round((float)p.x / gridSize) * gridSize;
		p.y = Math.round((float)p.y / gridSize) * gridSize;
	}

	public void repaintFeedback(Rectangle r)
	{
		Component c = getSelectedComponent();
		if (c != null) c.repaint(r.x - 3, r.y - 3, r.width + 6, r.height + 6);
	}

	public ModeBase getMode()
	{
		return mode;
	}

	public void setMode(ModeBase mode)
	{
		this.mode = mode;
	}

	public void mousePressed(MouseEvent e)
	{
		if (mode != null) mode.mousePressed(e);
	}

	public void mouseReleased(MouseEvent e)
	{
		if (mode != null) mode.mouseReleased(e);
	}

	public void mouseClicked(MouseEvent e)
	{
		if (mode != null) mode.mouseClicked(e);
	}

	public void mouseEntered(MouseEvent e)
	{
		if (mode != null) mode.mouseEntered(e);
	}

	public void mouseExited(MouseEvent e)
	{
		if (mode != null) mode.mouseExited(e);
	}

	public void mouseDragged(MouseEvent e)
	{
		if (mode != null) mode.mouseDragged(e);
	}

	public void mouseMoved(MouseEvent e)
	{
		if (mode != null) mode.mouseMoved(e);
	}
}
