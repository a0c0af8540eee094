package com.pritalia.j2db.develop.debugger;

import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IPersistListener;
import com.pritalia.j2db.persistence.Relation;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.persistence.ScriptVariable;
import com.pritalia.j2db.persistence.Solution;

import java.util.Iterator;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.event.TreeSelectionEvent;

/**
 * A persist of the solution changed: a removed global method or variable leaves its list, a new or renamed one is
 * listed again, a changed relation's list is made again; the solution's node shows the change.
 */
class SolutionChangeListener implements IPersistListener
{
	private final DebuggerTreeView view;

	/**
	 * @param unused the view's access token, not read
	 */
	SolutionChangeListener(DebuggerTreeView view, Object unused)
	{
		this.view = view;
	}

	public void iPersistChanged(IPersist persist)
	{
		Map cache = DebuggerTreeView.accessListModelCache(view);
		if (cache == null) return;
		if (persist instanceof Relation)
		{
			String key = UserNodeType.RELATION.toString() + persist.getID();
			if (cache.containsKey(key)) cache.put(key, DebuggerTreeView.accessCreateRelationModel(view, (Relation)persist, false));
		}
		else if (persist.getParent() instanceof Solution && (persist instanceof ScriptMethod || persist instanceof ScriptVariable))
		{
			Solution solution = (Solution)persist.getParent();
			UserNodeType type = persist instanceof ScriptMethod ? UserNodeType.GLOBALSCRIPT : UserNodeType.GLOBAL_VARIABLES;
			String key = type.toString() + solution.getSolutionID();
			ListModel model = (ListModel)cache.get(key);
			int index = model == null ? -1 : DebuggerTreeView.accessFindIndex(model, persist);
			if (index >= 0 && !isChild(solution, persist)) ((DefaultListModel)model).remove(index);
			else cache.remove(key);
		}
		if (persist.getRootObject() instanceof Solution) view.solutionChanged((Solution)persist.getRootObject());
		view.valueChanged((TreeSelectionEvent)null);
	}

	private static boolean isChild(Solution solution, IPersist persist)
	{
		for (Iterator<IPersist> it = solution.getAllObjects(); it.hasNext();)
		{
			if (it.next() == persist) return true;
		}
		return false;
	}
}
