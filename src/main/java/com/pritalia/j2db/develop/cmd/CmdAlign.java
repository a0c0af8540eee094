/*
 * Aligns the selected figs. Each run takes the selection from the shared helper and works out two
 * rectangles: the one around all the selected figs, and the bounds of the first fig in the
 * selection list. It then passes the helper a mover that changes only the x, only the y or only
 * the size of each fig. The helper applies all the new bounds and records them as one undoable
 * change.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.develop.fig.Fig;

import java.awt.Rectangle;
import java.util.EventObject;
import java.util.List;

import javax.swing.undo.UndoableEdit;

/**
 * Aligns the selected figs on the edge of the rectangle that holds them all, or gives them the size of the first one
 * selected.
 */
public class CmdAlign extends DeveloperCmd
{
	/**
	 * The type values index TEXTS, so each constant must match the position of its label.
	 */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOP = 2;
	public static final int BOTTOM = 3;
	public static final int CENTER_HORIZONTAL = 4;
	public static final int CENTER_VERTICAL = 5;
	public static final int SAME_SIZE = 7;

	private static final String[] TEXTS = { "Align left", "Align right", "Align top", "Align bottom", "Align centers", "Align middles", "", "Same size" };

	private final int type;
	private final CmdAlignHelper helper;

	public CmdAlign(J2DBDeveloper developer, int type, CmdAlignHelper helper)
	{
		super(developer, TEXTS[type]);
		this.type = type;
		this.helper = helper;
		setEnabled(false);
	}

	@Override
	public void selectionChanged(int selectedCount)
	{
		// Aligning needs at least two figs: one to move and one to line up with.
		setEnabled(selectedCount > 1);
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		List<Fig> figs = helper.getFigs();
		if (figs.size() < 2) return null;
		// The union of all the selected bounds is the reference edge, so a fig on that edge stays
		// where it is.
		final Rectangle all = CmdAlignHelper.getBounds(figs);
		final Rectangle first = figs.get(0).getBounds();
		helper.move(figs, new CmdAlignHelper.Mover()
		{
			public Rectangle moveTo(Fig fig, Rectangle r)
			{
				switch (type)
				{
					case LEFT :
						r.x = all.x;
						break;
					case RIGHT :
						// Here the fig's right edge goes to the union's right edge. For example,
						// with all.x 10, all.width 200 and a fig 50 wide, r.x becomes 160.
						r.x = all.x + all.width - r.width;
						break;
					case TOP :
						r.y = all.y;
						break;
					case BOTTOM :
						r.y = all.y + all.height - r.height;
						break;
					case CENTER_HORIZONTAL :
						// Integer division rounds toward zero. With all.x 10, all.width 200 and a
						// fig 50 wide, r.x = 10 + 150 / 2 = 85.
						r.x = all.x + (all.width - r.width) / 2;
						break;
					case CENTER_VERTICAL :
						r.y = all.y + (all.height - r.height) / 2;
						break;
					case SAME_SIZE :
						// The first fig in the selection list sets the size, and every fig keeps
						// its location.
						r.width = first.width;
						r.height = first.height;
						break;
				}
				return r;
			}
		});
		// The undoable change reaches the command manager inside helper.move, so nothing is
		// returned.
		return null;
	}
}
