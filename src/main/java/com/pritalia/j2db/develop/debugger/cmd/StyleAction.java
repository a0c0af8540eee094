package com.pritalia.j2db.develop.debugger.cmd;

import com.pritalia.j2db.develop.debugger.DebuggerContext;
import com.pritalia.j2db.develop.node.DebuggerNode;
import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;
import com.pritalia.j2db.persistence.Table;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * In design mode: places a field for each selected column (all the table's columns when its columns node is selected)
 * on the form open in the designer, one under the other. The design mode enables it, not the selection.
 */
public class StyleAction extends AbstractDebuggerAction implements PersistentAction
{
	public StyleAction(DebuggerContext context)
	{
		super(context, null, "Place fields");
	}

	public void actionPerformed(ActionEvent e)
	{
		List<String> dataProviders = new ArrayList<String>();
		for (DebuggerNode node : getSelectedNodes(UserNodeType.TABLE_COLUMNS_ITEM))
			dataProviders.add(node.getName());
		DebuggerNode columns = dataProviders.isEmpty() ? getSelectedNode(UserNodeType.TABLE_COLUMNS) : null;
		if (columns != null && columns.getObject() instanceof Table)
		{
			for (Column column : ((Table)columns.getObject()).getColumns())
				dataProviders.add(column.getDataProviderID());
		}
		try
		{
			for (String dataProvider : dataProviders)
			{
				if (placeElement(IRepository.FIELDS, new Dimension(140, 20), StaticContentSpecLoader.PROPERTY_DATAPROVIDERID.getPropertyName(), dataProvider) == null) return;
			}
		}
		catch (RepositoryException ex)
		{
			reportError(ex);
		}
	}
}
