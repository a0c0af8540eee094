package com.pritalia.j2db.ui;

import com.pritalia.j2db.scripting.JSEvent;

/**
 * Hands the events of a form in design mode (a selection changed, components dragged, dropped after a move or a
 * resize) to the methods the solution set for them. A result of Boolean false from a method vetoes the change.
 */
public interface EventDispatcher
{
	public Object dispatchRightClick(JSEvent event);

	public Object dispatchDrag(JSEvent event);

	public Object dispatchMoveDrop(JSEvent event);

	public Object dispatchResizeDrop(JSEvent event);
}
