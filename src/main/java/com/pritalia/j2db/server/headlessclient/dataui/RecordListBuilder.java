package com.pritalia.j2db.server.headlessclient.dataui;

import com.pritalia.j2db.dataprocessing.IRecordInternal;
import com.pritalia.j2db.persistence.IPersist;

import java.io.Serializable;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.list.ListItem;

/**
 * Fills the rows of a web client list: each row gets the components of the record view's elements, bound to the row's record.
 */
public class RecordListBuilder implements Serializable
{
	private static final long serialVersionUID = 1L;

	final RecordView componentMap;

	public RecordListBuilder(RecordView componentMap)
	{
		this.componentMap = componentMap;
	}

	/**
	 * Adds the row's components (one per element) to the list item, bound to the record.
	 */
	public void populateItem(ListItem listItem, IRecordInternal record, Object value, int rowIndex, Map<IPersist, Component> rowComponents)
	{
		ListItemVisitor visitor = new ListItemVisitor(this, listItem, record, value, rowIndex);
		for (Map.Entry<IPersist, Component> entry : rowComponents.entrySet())
		{
			visitor.handlePersist(entry.getKey(), entry.getValue());
		}
	}

	private void bind(Component comp, IRecordInternal record, Object value, int rowIndex)
	{
		comp.setDefaultModel(new FixedRecordModel(record).wrapOnInheritance(comp));
		comp.setMarkupId(comp.getId() + '_' + rowIndex);
	}

	static void _access$600(RecordListBuilder builder, Component comp, IRecordInternal record, Object value, int rowIndex)
	{
		builder.bind(comp, record, value, rowIndex);
	}
}
