package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.Editor;
import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.develop.fig.Fig;
import com.pritalia.j2db.develop.fig.FigComponent;
import com.pritalia.j2db.develop.mode.UndoCommand;
import com.pritalia.j2db.persistence.BaseComponent;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import javax.swing.undo.UndoableEdit;

/**
 * Helps the align and distribute commands: works out the bounds of the selected figs and moves them as one change (to undo in one step). Performed itself, it snaps the selected figs to the grid.
 */
public class CmdAlignHelper extends DeveloperCmd
{
	public CmdAlignHelper(J2DBDeveloper developer)
	{
		super(developer, "Snap to grid");
		setEnabled(false);
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		final Editor editor = developer.getEditor();
		move(getFigs(), new Mover()
		{
			public Rectangle moveTo(Fig fig, Rectangle r)
			{
				Point p = r.getLocation();
				editor.snapToGrid(p);
				r.setLocation(p);
				return r;
			}
		});
		return null;
	}

	@Override
	public void selectionChanged(int selectedCount)
	{
		setEnabled(selectedCount > 0);
	}

	/**
	 * Gives the new bounds of a fig.
	 */
	public interface Mover
	{
		Rectangle moveTo(Fig fig, Rectangle bounds);
	}

	/**
	 * @return the selected figs
	 */
	@SuppressWarnings("unchecked")
	public List<Fig> getFigs()
	{
		return developer.getEditor().getSelectionSet().getSelectedFigs();
	}

	/**
	 * @return the rectangle holding all the figs
	 */
	public static Rectangle getBounds(List<Fig> figs)
	{
		Rectangle all = null;
		for (Fig fig : figs)
		{
			if (all == null) all = fig.getBounds();
			else all.add(fig.getBounds());
		}
		return all;
	}

	/**
	 * Sets the figs to the bounds the mover gives, writes them to the elements of the figs and hands the command
	 * manager one undoable change for all of them.
	 */
	public void move(List<Fig> figs, Mover mover)
	{
		HashMap<Fig, Object> before = new HashMap<Fig, Object>();
		for (Fig fig : figs)
		{
			before.put(fig, fig.saveState());
			Rectangle r = mover.moveTo(fig, fig.getBounds());
			fig.setBounds(r.x, r.y, r.width, r.height);
			if (fig instanceof FigComponent && ((FigComponent)fig).getDelegate() instanceof BaseComponent)
			{
				BaseComponent element = (BaseComponent)((FigComponent)fig).getDelegate();
				element.setLocation(new Point(r.x, r.y));
				element.setSize(new Dimension(r.width, r.height));
			}
		}
		developer.getCmdManager().executeCmd(new UndoCommand(before), null);
		developer.getEditor().refresh();
	}
}
