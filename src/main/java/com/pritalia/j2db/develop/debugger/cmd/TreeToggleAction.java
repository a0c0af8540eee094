package com.pritalia.j2db.develop.debugger.cmd;

import com.pritalia.j2db.develop.debugger.DebuggerContext;
import com.pritalia.j2db.develop.debugger.DebuggerTreeView;
import com.pritalia.j2db.develop.debugger.DebuggerTreeViewModel;
import com.pritalia.j2db.util.IProvideButtonModel;

import java.awt.event.ActionEvent;

import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

/**
 * Shows the forms in the tree by their table, or all in one list: the check box of the tree's menu; its button model
 * holds the state.
 */
public class TreeToggleAction extends AbstractDebuggerAction implements IProvideButtonModel
{
	private final ButtonModel model = new JToggleButton.ToggleButtonModel();

	public TreeToggleAction(DebuggerContext context, DebuggerTreeView view)
	{
		super(context, view, "Forms by table");
		model.setSelected(view.getTreeModel() != null && view.getTreeModel().getViewMode() == DebuggerTreeViewModel.VIEW_BY_TABLE);
	}

	public ButtonModel getModel()
	{
		return model;
	}

	public void actionPerformed(ActionEvent e)
	{
		if (getView() != null) getView().onViewModeChanged(model.isSelected() ? DebuggerTreeViewModel.VIEW_BY_TABLE : 0);
	}
}
