/*
 * Finds where a method is used as an event handler by scanning the solution, each of its forms,
 * and each object inside those forms for a fixed set of event properties whose numeric value
 * equals the method's id. The matches are shown as a pick list using their toString text. Picking
 * one opens its form in the designer and, if the designer has a figure for the element, makes that
 * figure the only selection. Matches on the solution itself carry no form, so picking one of them
 * does nothing further.
 */
package com.pritalia.j2db.develop.debugger.cmd;

import com.pritalia.j2db.develop.Editor;
import com.pritalia.j2db.develop.debugger.DebuggerContext;
import com.pritalia.j2db.develop.debugger.DebuggerTreeView;
import com.pritalia.j2db.develop.fig.Fig;
import com.pritalia.j2db.develop.node.DebuggerNode;
import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.AbstractBase;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the events that run the selected method: the solution, forms and form elements whose event properties name
 * it. The form of the one picked opens in the designer, with the element selected.
 */
public class EventsAction extends AbstractDebuggerAction
{
	/**
	 * These are the only event properties checked; a handler stored under any other property is
	 * not found.
	 */
	private static final StaticContentSpecLoader.TypedProperty< ? >[] EVENTS = { StaticContentSpecLoader.PROPERTY_ONOPENMETHODID,
		StaticContentSpecLoader.PROPERTY_ONCLOSEMETHODID, StaticContentSpecLoader.PROPERTY_ONERRORMETHODID, StaticContentSpecLoader.PROPERTY_ONSHOWMETHODID,
		StaticContentSpecLoader.PROPERTY_ONINSERTMETHODID, StaticContentSpecLoader.PROPERTY_ONUPDATEMETHODID, StaticContentSpecLoader.PROPERTY_ONDELETEMETHODID,
		StaticContentSpecLoader.PROPERTY_ONAFTERINSERTMETHODID, StaticContentSpecLoader.PROPERTY_ONAFTERUPDATEMETHODID,
		StaticContentSpecLoader.PROPERTY_ONAFTERDELETEMETHODID, StaticContentSpecLoader.PROPERTY_ONACTIONMETHODID };

	public EventsAction(DebuggerContext context, DebuggerTreeView view)
	{
		super(context, view, "Events");
	}

	public void actionPerformed(ActionEvent e)
	{
		DebuggerNode node = getSelectedNode(UserNodeType.FORM_METHOD, UserNodeType.GLOBAL_METHOD_ITEM);
		Solution solution = context.getSolution();
		if (node == null || !(node.getObject() instanceof ScriptMethod) || solution == null) return;
		// Matching is by the method's id, not by its name.
		List<EventUse> uses = findEvents(solution, ((ScriptMethod)node.getObject()).getID());
		EventUse picked = (EventUse)showList(uses);
		// A null form marks a solution-level event, which has no form to open.
		if (picked == null || picked.form == null) return;
		Editor designer = getDesigner();
		if (designer == null) return;
		designer.openForm(picked.form);
		// When getFig gives null, the form still opens but the selection is left as it was.
		Fig fig = designer.getFig(picked.element);
		if (fig != null)
		{
			designer.getSelectionSet().clear();
			designer.getSelectionSet().select(fig);
		}
	}

	/**
	 * @return the event properties of the solution, its forms and their elements that hold the method's id
	 */
	static List<EventUse> findEvents(Solution solution, int methodId)
	{
		List<EventUse> uses = new ArrayList<EventUse>();
		// The solution is checked with a null form, which marks its matches as solution-level.
		addEvents(uses, solution, null, methodId);
		for (IPersist p : solution.getAllObjectsAsList())
		{
			if (!(p instanceof Form)) continue;
			// The form is passed both as the element and as its form, so toString prints only its
			// name.
			addEvents(uses, (Form)p, (Form)p, methodId);
			for (IPersist element : ((Form)p).getAllObjectsAsList())
				addEvents(uses, element, (Form)p, methodId);
		}
		return uses;
	}

	private static void addEvents(List<EventUse> uses, IPersist persist, Form form, int methodId)
	{
		// Only AbstractBase offers getProperty by name, so any other object is skipped.
		if (!(persist instanceof AbstractBase)) return;
		for (StaticContentSpecLoader.TypedProperty< ? > event : EVENTS)
		{
			Object value = ((AbstractBase)persist).getProperty(event.getPropertyName());
			// A value that is not a Number, such as null for an unset property, never matches. A
			// method with id 42 matches a property holding 42 as an Integer or a Long.
			if (value instanceof Number && ((Number)value).intValue() == methodId) uses.add(new EventUse(persist, form, event.getPropertyName()));
		}
	}

	/**
	 * An event property that runs the method.
	 */
	static class EventUse
	{
		final IPersist element;
		final Form form;
		final String event;

		EventUse(IPersist element, Form form, String event)
		{
			this.element = element;
			this.form = form;
			this.event = event;
		}

		@Override
		public String toString()
		{
			Object name = ((AbstractBase)element).getProperty(StaticContentSpecLoader.PROPERTY_NAME.getPropertyName());
			// Solution and form events print the element's name alone. An element prints as form
			// name, a dot, and its own name, falling back to its toString when it has no name; for
			// example orders.save, followed by the event property name.
			String where = form == null || element == form ? String.valueOf(name) : form.getName() + '.' + (name != null ? name : element.toString());
			return where + ' ' + event;
		}
	}
}
