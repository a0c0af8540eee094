/*
 * A visitor run for each persisted element while a list row is built. It sets the component's
 * height to that of a template component and records the component-to-persist pairing in the
 * owner's map. A named component gets a wrapper container. The result is then added to the row and
 * handed back to the owner with the row's record, value and index.
 */
package com.pritalia.j2db.server.headlessclient.dataui;

import com.pritalia.j2db.dataprocessing.IRecordInternal;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.ISupportName;
import com.pritalia.j2db.ui.IComponent;
import com.pritalia.j2db.ui.IScriptBaseMethods;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.html.list.ListItem;

class ListItemVisitor implements PersistVisitor
{
	final ListItem listItem;
	final IRecordInternal record;
	final Object value;
	final int rowIndex;
	final RecordListBuilder owner;

	ListItemVisitor(RecordListBuilder owner, ListItem listItem, IRecordInternal record, Object value, int rowIndex)
	{
		this.owner = owner;
		this.listItem = listItem;
		this.record = record;
		this.value = value;
		this.rowIndex = rowIndex;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void handlePersist(IPersist persist, Component comp)
	{
		// The template is the first value in the owner's component map; next() throws
		// NoSuchElementException if that map is empty.
		Component template = (Component)RecordView._access$500(owner.componentMap).values().iterator().next();
		if (template instanceof IComponent && comp instanceof IScriptBaseMethods)
		{
			// give the component the height of the first component
			((IScriptBaseMethods)comp).js_setSize(((IScriptBaseMethods)comp).js_getWidth(), ((IComponent)template).getSize().height);
		}
		RecordView._access$200(owner.componentMap).put(comp, persist);

		Component wrapper = comp;

		// named components are placed in a wrapper container
		if (persist instanceof ISupportName)
		{
			String name = ((ISupportName)persist).getName();
			// Wraps when the name has non-blank text, or when the owner's _access$100 flag is set;
			// a name such as "  " counts as blank.
			if ((name != null && name.trim().length() > 0) || RecordView._access$100(owner.componentMap))
			{
				// The wrapper id is the component id plus an underscore, so "field1" becomes
				// "field1_". The placeholder tag keeps a markup element for the wrapper even while
				// it is hidden.
				wrapper = new WrapperContainer(comp.getId() + '_');
				wrapper.setOutputMarkupPlaceholderTag(true);
				((MarkupContainer)wrapper).add(comp);
			}
		}

		listItem.add(wrapper);
		// Runs only after the component, or its wrapper, has been attached to the row.
		RecordListBuilder._access$600(owner, comp, record, value, rowIndex);
	}
}
