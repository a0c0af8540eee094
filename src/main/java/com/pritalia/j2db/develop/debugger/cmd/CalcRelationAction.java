package com.pritalia.j2db.develop.debugger.cmd;

import com.pritalia.j2db.develop.debugger.DebuggerContext;
import com.pritalia.j2db.develop.debugger.DebuggerTreeView;
import com.pritalia.j2db.develop.node.DebuggerNode;
import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.Relation;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;
import com.pritalia.j2db.persistence.Table;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * In design mode: lists the columns of the selected relation's foreign table and places a field of the one picked,
 * reached through the relation, on the form open in the designer. The design mode enables it, not the selection.
 */
public class CalcRelationAction extends AbstractDebuggerAction implements PersistentAction
{
	public CalcRelationAction(DebuggerContext context, DebuggerTreeView view)
	{
		super(context, view, "Place related field");
	}

	public void actionPerformed(ActionEvent e)
	{
		DebuggerNode node = getSelectedNode(UserNodeType.RELATION, UserNodeType.CALC_RELATION);
		if (node == null || !(node.getObject() instanceof Relation)) return;
		Relation relation = (Relation)node.getObject();
		try
		{
			Table foreignTable = relation.getForeignTable();
			if (foreignTable == null) return;
			List<String> dataProviders = new ArrayList<String>();
			for (Column column : foreignTable.getColumns())
				dataProviders.add(relation.getName() + '.' + column.getDataProviderID());
			Object picked = showList(dataProviders);
			if (picked != null) placeElement(IRepository.FIELDS, new Dimension(140, 20), StaticContentSpecLoader.PROPERTY_DATAPROVIDERID.getPropertyName(), picked);
		}
		catch (RepositoryException ex)
		{
			reportError(ex);
		}
	}
}
