package com.pritalia.j2db.develop;

import com.pritalia.j2db.develop.fig.Fig;
import com.pritalia.j2db.develop.fig.FigComponent;
import com.pritalia.j2db.develop.fig.FigPart;
import com.pritalia.j2db.develop.mode.ModeBase;
import com.pritalia.j2db.develop.selection.SelectionSet;
import com.pritalia.j2db.persistence.BaseComponent;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.Part;
import com.pritalia.j2db.util.IDelegate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;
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
	private boolean horizontalSnap = true;
	private boolean verticalSnap = true;
	private double zoom = 1;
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
		repaintZoomed(c, r, 1);
	}

	/**
	 * Repaint the area of the form rectangle, widened by the margin, where the zoomed canvas shows it.
	 */
	private void repaintZoomed(Component c, Rectangle r, int margin)
	{
		c.repaint((int)Math.floor((r.x - margin) * zoom), (int)Math.floor((r.y - margin) * zoom), (int)Math.ceil((r.width + 2 * margin) * zoom) + 1,
			(int)Math.ceil((r.height + 2 * margin) * zoom) + 1);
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
		if (horizontalSnap) p.x = Math.round((float)p.x / gridSize) * gridSize;
		if (verticalSnap) p.y = Math.round((float)p.y / gridSize) * gridSize;
	}

	public void repaintFeedback(Rectangle r)
	{
		Component c = getSelectedComponent();
		if (c != null) repaintZoomed(c, r, 3);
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

	public boolean isSnapEnabled()
	{
		return snapEnabled;
	}

	/**
	 * Snapping of x positions (with snapping on); turning it on turns snapping on.
	 */
	public void setHorizontalSnap(boolean b)
	{
		horizontalSnap = b;
		if (b) snapEnabled = true;
		else if (!verticalSnap) snapEnabled = false;
	}

	/**
	 * Snapping of y positions (with snapping on); turning it on turns snapping on.
	 */
	public void setVerticalSnap(boolean b)
	{
		verticalSnap = b;
		if (b) snapEnabled = true;
		else if (!horizontalSnap) snapEnabled = false;
	}

	public void setGridSize(int gridSize)
	{
		this.gridSize = Math.max(gridSize, 1);
		refresh();
	}

	public double getZoom()
	{
		return zoom;
	}

	/**
	 * Sets the scale the form canvases are shown in; the mouse positions the modes get stay in form coordinates.
	 */
	public void setZoom(double zoom)
	{
		this.zoom = zoom;
		for (int i = 0; i < getTabCount(); i++)
		{
			Component c = getComponentAt(i);
			if (c instanceof JScrollPane) ((JScrollPane)c).getViewport().getView().revalidate();
		}
		refresh();
	}

	/**
	 * @return the form open in the designer, null when none is
	 */
	public Form getCurrentForm()
	{
		Object formManager = designer == null ? null : designer.getFormManager();
		return formManager instanceof DesignFormManager ? ((DesignFormManager)formManager).getCurrentForm() : null;
	}

	/**
	 * Opens the form in a new tab: a canvas with a fig for each of its elements; the form becomes the current one and
	 * the property view shows (the properties of what gets selected on it).
	 */
	public void openForm(Form form)
	{
		reset();
		Object formManager = designer == null ? null : designer.getFormManager();
		if (formManager instanceof DesignFormManager) ((DesignFormManager)formManager).setCurrentForm(form);
		FormCanvas canvas = new FormCanvas();
		addTab(form.getName() == null ? "" : form.getName(), new JScrollPane(canvas));
		for (Iterator<IPersist> it = form.getAllObjects(); it.hasNext();)
		{
			IPersist p = it.next();
			if (p instanceof BaseComponent) figs.add(createFig((BaseComponent)p));
			else if (p instanceof Part) figs.add(new FigPart(this, (Part)p, 0, ((Part)p).getHeight(), ((Part)p).getSize().width, 0));
		}
		if (designer != null) designer.setPropertiesViewVisible(true);
		refresh();
	}

	private FigComponent createFig(BaseComponent element)
	{
		Point l = element.getLocation() == null ? new Point() : element.getLocation();
		Dimension d = element.getSize() == null ? new Dimension(80, 20) : element.getSize();
		return new FigComponent(this, element, l.x, l.y, d.width, d.height);
	}

	/**
	 * Adds a fig for the element (new on the open form) and selects it.
	 */
	public Fig addFig(BaseComponent element)
	{
		Fig fig = createFig(element);
		figs.add(fig);
		selection.select(fig);
		return fig;
	}

	/**
	 * @return the fig of the element, null when it has none
	 */
	public Fig getFig(Object element)
	{
		for (int i = 0; i < figs.size(); i++)
		{
			Object fig = figs.get(i);
			if (fig instanceof IDelegate && ((IDelegate)fig).getDelegate() == element) return (Fig)fig;
		}
		return null;
	}

	/**
	 * The canvas of an open form: paints the grid, the figs, the selection and the active mode's feedback, in the
	 * editor's zoom; its mouse events go (in form coordinates) to the editor, so to the active mode.
	 */
	private class FormCanvas extends JPanel implements MouseListener, MouseMotionListener
	{
		FormCanvas()
		{
			setBackground(Color.white);
			addMouseListener(this);
			addMouseMotionListener(this);
		}

		@Override
		public Dimension getPreferredSize()
		{
			Rectangle all = new Rectangle(0, 0, 640, 480);
			for (int i = 0; i < figs.size(); i++)
				all.add(((Fig)figs.get(i)).getBounds());
			return new Dimension((int)(all.width * zoom) + 20, (int)(all.height * zoom) + 20);
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D)g.create();
			g2.scale(zoom, zoom);
			if (gridVisible)
			{
				g2.setColor(Color.lightGray);
				int w = (int)(getWidth() / zoom), h = (int)(getHeight() / zoom);
				for (int x = 0; x < w; x += gridSize)
					for (int y = 0; y < h; y += gridSize)
						g2.drawLine(x, y, x, y);
			}
			for (int i = 0; i < figs.size(); i++)
				((Fig)figs.get(i)).paint(g2);
			g2.setColor(Color.blue);
			Vector selected = selection.getFigs();
			for (int i = 0; i < selected.size(); i++)
			{
				Rectangle r = ((Fig)selected.get(i)).getBounds();
				g2.drawRect(r.x - 2, r.y - 2, r.width + 3, r.height + 3);
			}
			if (mode != null) mode.paintFeedback(g2);
			g2.dispose();
		}

		private MouseEvent toForm(MouseEvent e)
		{
			if (zoom == 1) return e;
			return new MouseEvent(this, e.getID(), e.getWhen(), e.getModifiersEx(), (int)(e.getX() / zoom), (int)(e.getY() / zoom), e.getClickCount(),
				e.isPopupTrigger(), e.getButton());
		}

		public void mousePressed(MouseEvent e)
		{
			Editor.this.mousePressed(toForm(e));
			repaint();
		}

		public void mouseReleased(MouseEvent e)
		{
			Editor.this.mouseReleased(toForm(e));
			revalidate();
			repaint();
		}

		public void mouseClicked(MouseEvent e)
		{
			Editor.this.mouseClicked(toForm(e));
		}

		public void mouseEntered(MouseEvent e)
		{
			Editor.this.mouseEntered(toForm(e));
		}

		public void mouseExited(MouseEvent e)
		{
			Editor.this.mouseExited(toForm(e));
		}

		public void mouseDragged(MouseEvent e)
		{
			Editor.this.mouseDragged(toForm(e));
			repaint();
		}

		public void mouseMoved(MouseEvent e)
		{
			Editor.this.mouseMoved(toForm(e));
		}
	}
}
