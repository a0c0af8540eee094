package com.pritalia.j2db.develop.selection;

import com.pritalia.j2db.develop.Editor;
import com.pritalia.j2db.develop.ResizeHandle;
import com.pritalia.j2db.develop.events.DeveloperHooks;
import com.pritalia.j2db.develop.events.SelectionInfo;
import com.pritalia.j2db.develop.fig.Fig;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * The figs selected in the form designer; the modes move and resize them through it.
 */
public class SelectionSet
{
	private final Editor editor;
	private final Vector figs = new Vector();
	private final Vector<DeveloperHooks> listeners = new Vector<DeveloperHooks>();
	private Fig handleFig;
	private boolean locked;
	private int changes;

	public SelectionSet(Editor editor)
	{
		this.editor = editor;
	}

	/**
	 * @return the selected figs, in the order they were selected
	 */
	public Vector getFigs()
	{
		return figs;
	}

	/**
	 * @return a copy of the selected figs
	 */
	public Vector getSelectedFigs()
	{
		return new Vector(figs);
	}

	public int count()
	{
		return figs.size();
	}

	/**
	 * A locked selection may not be moved or resized.
	 */
	public boolean isLocked()
	{
		return locked;
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	public void beginChange()
	{
		changes++;
	}

	/**
	 * Ends a change; when the outer change ends the editor is repainted once.
	 */
	public void endChange()
	{
		if (changes > 0) changes--;
		if (changes == 0) editor.repaint();
	}

	/**
	 * Repaints the selected figs and tells the listeners the selection again (a view shown anew takes it up).
	 */
	public void refresh()
	{
		for (int i = 0; i < figs.size(); i++)
		{
			editor.repaintFig((Fig)figs.get(i));
		}
		fireSelectionChanged();
	}

	public void addSelectionListener(DeveloperHooks listener)
	{
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public void removeSelectionListener(DeveloperHooks listener)
	{
		listeners.remove(listener);
	}

	protected void fireSelectionChanged()
	{
		SelectionInfo info = new SelectionInfo(this, getSelectedFigs());
		DeveloperHooks[] all = listeners.toArray(new DeveloperHooks[listeners.size()]);
		for (int i = 0; i < all.length; i++)
		{
			all[i].selectionChanged(info);
		}
	}

	/**
	 * Makes the fig the only selected one (none when null).
	 */
	public void select(Fig fig)
	{
		refreshFigs();
		figs.clear();
		if (fig != null) figs.add(fig);
		refreshFigs();
		fireSelectionChanged();
	}

	public void clear()
	{
		select(null);
	}

	private void refreshFigs()
	{
		for (int i = 0; i < figs.size(); i++)
		{
			editor.repaintFig((Fig)figs.get(i));
		}
	}

	/**
	 * Clears the alignment guides; this selection draws none.
	 */
	public void clearGuides()
	{
	}

	public void moveBy(int dx, int dy)
	{
		for (int i = 0; i < figs.size(); i++)
		{
			Fig fig = (Fig)figs.get(i);
			Rectangle r = fig.getBounds();
			fig.setBounds(r.x + dx, r.y + dy, r.width, r.height);
		}
	}

	/**
	 * Drags the handle found by {@link #selectAt} to the point: its sides of the fig go there.
	 */
	public void resizeTo(int x, int y, int pressX, int pressY, ResizeHandle handle)
	{
		if (handleFig == null || handle.type < 0) return;
		Rectangle r = handleFig.getBounds();
		int x1 = r.x, y1 = r.y, x2 = r.x + r.width, y2 = r.y + r.height;
		int t = handle.type;
		if (t == 0 || t == 3 || t == 5) x1 = Math.min(x, x2 - 1);
		if (t == 2 || t == 4 || t == 7) x2 = Math.max(x, x1 + 1);
		if (t == 0 || t == 1 || t == 2) y1 = Math.min(y, y2 - 1);
		if (t == 5 || t == 6 || t == 7) y2 = Math.max(y, y1 + 1);
		handleFig.setBounds(x1, y1, x2 - x1, y2 - y1);
	}

	/**
	 * Selects at the press area: a handle of a selected fig sets the handle's type; else the top fig under the area
	 * becomes the selection (kept when it was selected already), or nothing is selected.
	 */
	public void selectAt(Rectangle area, ResizeHandle handle)
	{
		handle.type = -1;
		handleFig = null;
		for (int i = 0; i < figs.size(); i++)
		{
			Fig fig = (Fig)figs.get(i);
			Point[] points = handlePoints(fig.getBounds());
			for (int h = 0; h < points.length; h++)
			{
				if (area.contains(points[h]))
				{
					handle.type = h;
					handleFig = fig;
					return;
				}
			}
		}
		Vector all = editor.getFigs();
		for (int i = all.size() - 1; i >= 0; i--)
		{
			Fig fig = (Fig)all.get(i);
			if (fig.intersects(area) || fig.hitAt((int)area.getCenterX(), (int)area.getCenterY()) == 2)
			{
				if (!figs.contains(fig)) select(fig);
				return;
			}
		}
		if (figs.size() > 0) select(null);
	}

	private static Point[] handlePoints(Rectangle r)
	{
		int cx = r.x + r.width / 2, cy = r.y + r.height / 2, x2 = r.x + r.width, y2 = r.y + r.height;
		return new Point[] { new Point(r.x, r.y), new Point(cx, r.y), new Point(x2, r.y), new Point(r.x, cy), new Point(x2, cy), new Point(r.x, y2), new Point(cx, y2), new Point(x2, y2) };
	}
}
