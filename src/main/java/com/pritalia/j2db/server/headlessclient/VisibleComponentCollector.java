package com.pritalia.j2db.server.headlessclient;

import com.pritalia.j2db.ui.IComponent;
import com.pritalia.j2db.ui.IProviderStylePropertyChanges;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.Component.IVisitor;
import org.apache.wicket.MarkupContainer;

/**
 * Simple IVisitor that will only visit components that are part of a visible hierarchy (if they are skipped then their children are also skipped)
 */
class VisibleComponentCollector implements IVisitor<Component>
{
	final boolean changedOnly;
	final List components;

	VisibleComponentCollector(boolean changedOnly, List components)
	{
		this.changedOnly = changedOnly;
		this.components = components;
	}

	/**
	 * @see org.apache.wicket.Component.IVisitor#component(org.apache.wicket.Component)
	 */
	@Override
	public Object component(Component c)
	{
		if (!c.isVisibleInHierarchy()) return IVisitor.CONTINUE_TRAVERSAL_BUT_DONT_GO_DEEPER;
		if (changedOnly && !((IProviderStylePropertyChanges)c).getStylePropertyChanges().isChanged()) return IVisitor.CONTINUE_TRAVERSAL;
		components.add(c);
		if (c instanceof MarkupContainer)
		{
			((MarkupContainer)c).visitChildren(IComponent.class, new ChildComponentVisitor(this));
		}
		return IVisitor.CONTINUE_TRAVERSAL_BUT_DONT_GO_DEEPER;
	}
}
