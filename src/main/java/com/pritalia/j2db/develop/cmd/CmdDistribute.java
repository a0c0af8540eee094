/*
 * Spreads the selected figs along one axis. It sorts a copy of the selection by x or y, computes a
 * target position for each fig from the union of their bounds, and hands the helper a mover that
 * sets only that coordinate. All figs therefore move as one undoable change.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.develop.fig.Fig;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.undo.UndoableEdit;

/**
 * Distributes the selected figs (at least three) between the first and the last one: with equal gaps, with equal
 * distances between their centers, or packed against each other with no gap; horizontally or vertically.
 */
public class CmdDistribute extends DeveloperCmd
{
	public static final int HORIZONTAL_GAPS = 0;
	public static final int VERTICAL_GAPS = 1;
	public static final int HORIZONTAL_CENTERS = 2;
	public static final int VERTICAL_CENTERS = 3;
	public static final int HORIZONTAL_PACK = 4;
	public static final int VERTICAL_PACK = 5;
	/**
	 * This type is not in the horizontal test, so it takes the default branch, working like
	 * VERTICAL_CENTERS with vertical centers.
	 */
	public static final int VERTICAL_CENTERS_2 = 6;

	private static final String[] TEXTS = { "Space horizontally", "Space vertically", "Distribute centers", "Distribute middles", "Pack horizontally", "Pack vertically", "Distribute middles" };

	private final int type;
	private final CmdAlignHelper helper;

	public CmdDistribute(J2DBDeveloper developer, int type, CmdAlignHelper helper)
	{
		super(developer, TEXTS[type]);
		this.type = type;
		this.helper = helper;
		setEnabled(false);
	}

	@Override
	public void selectionChanged(int selectedCount)
	{
		// Packing works with two figs, while the other types need three, since two figs already
		// span the whole range.
		setEnabled(selectedCount > (type == HORIZONTAL_PACK || type == VERTICAL_PACK ? 1 : 2));
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		final boolean horizontal = type == HORIZONTAL_GAPS || type == HORIZONTAL_CENTERS || type == HORIZONTAL_PACK;
		// The helper's list is copied before sorting, so the sort never reorders the editor's
		// selection list.
		List<Fig> figs = new ArrayList<Fig>(helper.getFigs());
		if (figs.size() < 2) return null;
		// The figs are sorted by position so that the first and the last in order become the fixed
		// ends.
		Collections.sort(figs, new Comparator<Fig>()
		{
			public int compare(Fig f1, Fig f2)
			{
				return horizontal ? f1.getBounds().x - f2.getBounds().x : f1.getBounds().y - f2.getBounds().y;
			}
		});
		Rectangle all = CmdAlignHelper.getBounds(figs);
		int n = figs.size();
		int sizes = 0;
		for (Fig fig : figs)
			sizes += horizontal ? fig.getBounds().width : fig.getBounds().height;
		// The first and last figs in sorted order give the end centers for the center types.
		Rectangle first = figs.get(0).getBounds(), last = figs.get(n - 1).getBounds();

		final Map<Fig, Integer> positions = new HashMap<Fig, Integer>();
		int pos = horizontal ? all.x : all.y;
		for (int i = 0; i < n; i++)
		{
			Rectangle r = figs.get(i).getBounds();
			int size = horizontal ? r.width : r.height;
			switch (type)
			{
				case HORIZONTAL_GAPS :
				case VERTICAL_GAPS :
					positions.put(figs.get(i), Integer.valueOf(pos));
					// The free space is shared out over n - 1 gaps. For example, with widths 20,
					// 30 and 40 in a union 150 wide starting at 0, sizes is 90 and the gap is 30,
					// giving x values 0, 50 and 110. Any remainder from the integer division is
					// left after the last fig.
					pos += size + ((horizontal ? all.width : all.height) - sizes) / (n - 1);
					break;
				case HORIZONTAL_PACK :
				case VERTICAL_PACK :
					positions.put(figs.get(i), Integer.valueOf(pos));
					// Packing starts at the union's leading edge and places each fig directly
					// after the one before it.
					pos += size;
					break;
				default :
					int firstCenter = horizontal ? first.x + first.width / 2 : first.y + first.height / 2;
					int lastCenter = horizontal ? last.x + last.width / 2 : last.y + last.height / 2;
					// Centers are interpolated linearly, multiplying before dividing. For example,
					// with end centers 10 and 120, n = 3 and a middle fig 30 wide: 10 + 110 * 1 /
					// 2 - 15 = 50.
					positions.put(figs.get(i), Integer.valueOf(firstCenter + (lastCenter - firstCenter) * i / (n - 1) - size / 2));
			}
		}
		helper.move(figs, new CmdAlignHelper.Mover()
		{
			public Rectangle moveTo(Fig fig, Rectangle r)
			{
				// Only the axis coordinate changes; the other coordinate and the size stay as they
				// were.
				if (horizontal) r.x = positions.get(fig).intValue();
				else r.y = positions.get(fig).intValue();
				return r;
			}
		});
		return null;
	}
}
