package com.pritalia.j2db.develop.debugger;

import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IPersistListener;
import com.pritalia.j2db.persistence.IRepository;

import java.util.Map;

import javax.swing.event.TreeSelectionEvent;

/**
 * A persist of one form changed (a method added, renamed or removed, an element): the form's list is made again and
 * its node shows the change.
 */
class FormChangeListener implements IPersistListener
{
	private final DebuggerTreeView view;
	private final int formID;

	FormChangeListener(DebuggerTreeView view, int formID)
	{
		this.view = view;
		this.formID = formID;
	}

	public void iPersistChanged(IPersist persist)
	{
		IPersist form = persist instanceof Form ? persist : persist.getAncestor(IRepository.FORMS);
		Map cache = DebuggerTreeView.accessListModelCache(view);
		if (cache == null || form == null || form.getID() != formID) return;
		cache.remove(UserNodeType.FORM.toString() + formID);
		view.formChanged((Form)form);
		view.valueChanged((TreeSelectionEvent)null);
	}
}
