/*
 * Scrolls the component that has keyboard focus into view whenever the watched property changes.
 * The focus owner is first widened to its enclosing data widget, and only IDisplayData components
 * are scrolled. The nearest scroll pane's view scrolls to show the component's bounds. The search
 * then climbs to the next ScrollableDataPanel ancestor and the scroll pane above it, so nested
 * scroll panes scroll one after another.
 */
package com.pritalia.j2db.util.gui;

import com.pritalia.j2db.dataprocessing.IDisplayData;
import com.pritalia.j2db.dataui.DataComponentPanel;
import com.pritalia.j2db.dataui.ScrollableDataPanel;
import com.pritalia.j2db.dataui.ComboBoxField;
import com.pritalia.j2db.dataui.DataTablePanel;
import com.pritalia.j2db.dataui.CommandTarget;
import com.pritalia.j2db.dataui.ContextMenuComponent;
import com.pritalia.j2db.dataui.DataTreePanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

// This class is intended to auto scroll to component in scrollpane that gained the focus
public class FocusScrollListener implements PropertyChangeListener
{
	private static final String watchedProperty;

	static
	{
		// The property name is stored XOR-encoded with a repeating 5 character key
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 6;
					break;
				case 1 :
					key = 100;
					break;
				case 2 :
					key = 42;
					break;
				case 3 :
					key = 61;
					break;
				default :
					key = 44;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		// Interning gives one shared String instance, though propertyChange still compares it with
		// equals.
		watchedProperty = new String(chars).intern();
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		if (watchedProperty.equals(evt.getPropertyName()))
		{
			Component this_component;
			// The focus owner comes from the global manager; the event's old and new values are
			// not read.
			if ((this_component = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()) != null)
			{
				this_component = resolveFocusTarget(this_component);
				if (this_component instanceof IDisplayData)
				{
					JComponent scrollpaneView = getScrollPaneView(this_component);
					while (scrollpaneView != null)
					{
						// getBounds is relative to the immediate parent, so the loop below adds
						// each ancestor's offset until it reaches the scroll pane view. For
						// example, a field at (5,10) inside a panel at (20,100) gives (25,110) in
						// the view.
						Rectangle bounds = this_component.getBounds();

						Component parent = this_component.getParent();
						while (parent != scrollpaneView && parent != null)
						{
							Rectangle parentBounds = parent.getBounds();
							bounds.setLocation(bounds.x + parentBounds.x, bounds.y + parentBounds.y);

							parent = parent.getParent();
						}
						scrollpaneView.scrollRectToVisible(bounds);
						// The next pass finds a ScrollableDataPanel above this view, then the view
						// of the scroll pane enclosing it; if either is null, the loop ends. Each
						// pass measures the bounds from the originally focused component again.
						scrollpaneView = findScrollableAncestor(scrollpaneView.getParent());
						if (scrollpaneView != null)
						{
							scrollpaneView = getScrollPaneView(scrollpaneView.getParent());
						}
					}
				}
			}
		}
	}

	// If component is for example inside a datacomponentpanel, we return the datacomponentpanel instead of the component inside.
	private Component resolveFocusTarget(Component this_component)
	{
		if (this_component != null)
		{
			Component parent;
			if ((parent = this_component.getParent()) != null)
			{
				// When the direct parent is one of these wrappers, the wrapper is scrolled instead
				// of its inner child.
				if ((parent instanceof DataComponentPanel) || (parent instanceof ComboBoxField))
				{
					return parent;
				}
				else if (parent instanceof JViewport)
				{
					// A component inside a viewport is replaced by the viewport's parent only when
					// that parent is one of these panels.
					Container viewportParent = parent.getParent();
					if ((viewportParent instanceof DataTablePanel) || (viewportParent instanceof ContextMenuComponent) || (viewportParent instanceof DataTreePanel) ||
						(viewportParent instanceof CommandTarget))
						return viewportParent;
				}
			}
		}
		return this_component;
	}

	private JComponent findScrollableAncestor(Component view)
	{
		// The walk starts at view itself, so a view that already is a ScrollableDataPanel is
		// returned as is.
		while (view != null && !(view instanceof ScrollableDataPanel))
		{
			view = view.getParent();
		}
		if (view != null)
			return (JComponent)view;
		return null;
	}

	// Look for a scrollpane ancestor
	private JComponent getScrollPaneView(Component c)
	{
		if (c == null)
		{
			return null;
		}
		// The search starts at the parent, so c being a JScrollPane itself does not count.
		Component scrollPaneParent = c.getParent();
		while (scrollPaneParent != null && !(scrollPaneParent instanceof JScrollPane))
		{
			scrollPaneParent = scrollPaneParent.getParent();
		}
		if (scrollPaneParent != null)
		{
			// This returns the viewport's view rather than the scroll pane, because
			// scrollRectToVisible on the view makes its viewport scroll.
			Component scrollPaneViewComponent = ((JScrollPane)scrollPaneParent).getViewport().getView();
			if (scrollPaneViewComponent instanceof JComponent)
			{
				return (JComponent)scrollPaneViewComponent;
			} // else the view component can not be scrolled
		}
		return null;
	}
}
