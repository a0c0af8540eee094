package com.pritalia.j2db.develop.debugger.cmd;

import com.pritalia.j2db.develop.debugger.DebuggerContext;
import com.pritalia.j2db.develop.debugger.DebuggerTreeView;
import com.pritalia.j2db.develop.node.DebuggerNode;
import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.Relation;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;
import com.pritalia.j2db.persistence.Table;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * In design mode: lists the relations of the selected relations node (those from its table, or the global ones) and
 * places a portal of the one picked on the form open in the designer. The design mode enables it, not the selection.
 */
public class RelationAction extends AbstractDebuggerAction implements PersistentAction
{
	public RelationAction(DebuggerContext context, DebuggerTreeView view)
	{
		super(context, view, "Place portal");
	}

	public void actionPerformed(ActionEvent e)
	{
		DebuggerNode node = getSelectedNode(UserNodeType.RELATIONS, UserNodeType.GLOBALRELATIONS);
		Solution solution = context.getSolution();
		if (node == null || solution == null) return;
		String tableName = node.getObject() instanceof Table ? ((Table)node.getObject()).getName() : null;
		List<Relation> relations = new ArrayList<Relation>();
		for (Iterator<IPersist> it = solution.getObjects(IRepository.RELATIONS); it.hasNext();)
		{
			Relation relation = (Relation)it.next();
			Object primaryTable = relation.getProperty(StaticContentSpecLoader.PROPERTY_PRIMARYTABLENAME.getPropertyName());
			if (tableName != null ? tableName.equals(primaryTable) : primaryTable == null) relations.add(relation);
		}
		Relation relation = (Relation)showList(relations);
		if (relation == null) return;
		try
		{
			placeElement(IRepository.PORTALS, new Dimension(300, 120), StaticContentSpecLoader.PROPERTY_RELATIONNAME.getPropertyName(), relation.getName());
		}
		catch (RepositoryException ex)
		{
			reportError(ex);
		}
	}
}
