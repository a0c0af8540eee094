/*
 * Copies the editor's figs, sorts them with TAB_ORDER, and selects the fig after the one selected
 * fig, wrapping past the end. With no selection, or with several figs selected, it selects the
 * first fig.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.develop.fig.Fig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Vector;

import javax.swing.undo.UndoableEdit;

/**
 * Steps through the elements of the open form in tab order: each run selects the next element's fig.
 */
public class CmdTabOrderRun extends DeveloperCmd
{
	public CmdTabOrderRun(J2DBDeveloper developer)
	{
		super(developer, "Next in tab order");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		Vector figs = developer.getEditor().getFigs();
		if (figs.isEmpty()) return null;
		List<Fig> ordered = new ArrayList<Fig>(figs);
		Collections.sort(ordered, TAB_ORDER);
		Vector selected = getSelectedFigs();
		// indexOf returns -1 for a fig not in the list, so next becomes 0 and the first fig is
		// chosen.
		int next = selected.size() == 1 ? ordered.indexOf(selected.get(0)) + 1 : 0;
		// The modulo wraps around. With 4 figs and the last one (index 3) selected, next is 4, and
		// 4 % 4 picks index 0.
		developer.getEditor().getSelectionSet().select(ordered.get(next % ordered.size()));
		return null;
	}
}
