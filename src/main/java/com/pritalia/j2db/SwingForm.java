package com.pritalia.j2db;

import com.pritalia.j2db.dataprocessing.FoundSet;
import com.pritalia.j2db.dataprocessing.IDisplay;
import com.pritalia.j2db.dataui.AbstractScriptButton;
import com.pritalia.j2db.dataui.DataRenderer;
import com.pritalia.j2db.persistence.Part;
import com.pritalia.j2db.ui.EventDispatcher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The Swing user interface of a form: the panel a form window shows for a form controller.
 */
public class SwingForm extends JPanel implements IFormUIInternal, RepaintContainer
{
	private final FormController controller;
	private boolean transferFocusBackwards;
	private SelectionOverlay selectionOverlay;
	private JLayeredPane designLayer;
	private JComponent designBody;
	private Component lastFocusOwner;

	public SwingForm(FormController controller)
	{
		super(new BorderLayout());
		this.controller = controller;
		setName(controller.getName());
		setFocusable(true);
		setFocusCycleRoot(true);
		// tab and shift-tab go from field to field inside the form; ctrl-tab and ctrl-shift-tab move the focus to its
		// first or last field (out of a form in a tab panel: on to the form around it)
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.singleton(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)));
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
			Collections.singleton(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK)));
		bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_DOWN_MASK), new FocusTraversalAction(this, true));
		bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), new FocusTraversalAction(this, false));
		addEnterKeyAdapters(this);
		addBody();
	}

	/**
	 * A form in a list view (views 2 and 3, whose body part the tab sequence takes as one whole) shows the records of its foundset in a
	 * list, a row each drawn by its body part (part type 5); in a record view (views 0 and 5) its body part shows the selected record.
	 */
	private void addBody()
	{
		int view = controller.getView();
		FoundSet foundSet = view == 0 || view == 2 || view == 3 || view == 5 ? controller.getFoundSet() : null;
		for (Part part : controller.getForm().getParts())
		{
			if (part.getPartType() != 5 || foundSet == null) continue;
			if (view == 2 || view == 3)
			{
				add(new JScrollPane(new ListView(controller.getApplication(), foundSet, controller.getForm(), part)), BorderLayout.CENTER);
			}
			else
			{
				DataRenderer renderer = new DataRenderer(controller.getApplication(), controller.getForm(), part);
				renderer.showSelectedRecord(foundSet);
				add(renderer, BorderLayout.CENTER);
			}
		}
	}

	private void bindKey(KeyStroke key, Action action)
	{
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, action);
		getActionMap().put(action, action);
	}

	/**
	 * The script buttons of the form's elements, added to it or to its panels at any time, are pressed by the enter key
	 * as by the space bar.
	 */
	private final ContainerListener buttonWatcher = new ContainerAdapter()
	{
		@Override
		public void componentAdded(ContainerEvent e)
		{
			addEnterKeyAdapters(e.getChild());
		}
	};

	private void addEnterKeyAdapters(Component c)
	{
		if (c instanceof AbstractScriptButton && !hasListener(c.getKeyListeners(), EnterKeyButtonAdapter.class))
		{
			c.addKeyListener(new EnterKeyButtonAdapter((AbstractScriptButton)c, this));
		}
		if (c instanceof Container && !Arrays.asList(((Container)c).getContainerListeners()).contains(buttonWatcher))
		{
			((Container)c).addContainerListener(buttonWatcher);
			for (Component child : ((Container)c).getComponents())
				addEnterKeyAdapters(child);
		}
	}

	/**
	 * While the form is in a window: when the focus leaves a table of the form whose edited cell cannot be stopped (its
	 * value is refused), it goes back to that cell's editor.
	 */
	private final PropertyChangeListener focusWatcher = e -> {
		// the owner can pass through null between two components
		if (!(e.getNewValue() instanceof Component)) return;
		Component from = e.getOldValue() instanceof Component ? (Component)e.getOldValue() : lastFocusOwner;
		Component to = (Component)e.getNewValue();
		lastFocusOwner = to;
		if (from == null) return;
		JTable table = from instanceof JTable ? (JTable)from : (JTable)SwingUtilities.getAncestorOfClass(JTable.class, from);
		if (table == null || !isAncestorOf(table) || SwingUtilities.isDescendingFrom(to, table) || !table.isEditing()) return;
		if (!table.getCellEditor().stopCellEditing())
		{
			getController().getApplication().invokeLater(new FocusRestoreTask(this, to, table.getEditorComponent()));
		}
	};

	@Override
	public void addNotify()
	{
		super.addNotify();
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", focusWatcher);
	}

	@Override
	public void removeNotify()
	{
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("permanentFocusOwner", focusWatcher);
		super.removeNotify();
	}

	private static boolean hasListener(Object[] listeners, Class< ? > type)
	{
		for (Object l : listeners)
			if (type.isInstance(l)) return true;
		return false;
	}

	/**
	 * Puts the form in design mode or out of it (handler null). In design mode a selection overlay lies over the form's
	 * elements (the component in its center): the user selects, moves and resizes them with the mouse, the handler
	 * hears of it; the overlay gets the focus once it is up. False when the form has no elements to design.
	 */
	public boolean setDesignMode(EventDispatcher handler, SelectionRegistry registry)
	{
		if (selectionOverlay != null)
		{
			JComponent body = designBody;
			for (Component c : body.getComponents())
			{
				for (Object l : c.getComponentListeners())
					if (l instanceof BoundsTrackingListener) c.removeComponentListener((BoundsTrackingListener)l);
			}
			designLayer.removeAll();
			remove(designLayer);
			add(body, BorderLayout.CENTER);
			selectionOverlay = null;
			designLayer = null;
			designBody = null;
			revalidate();
			repaint();
		}
		if (handler == null) return true;
		Component center = ((BorderLayout)getLayout()).getLayoutComponent(BorderLayout.CENTER);
		if (!(center instanceof JComponent)) return false;
		JComponent body = (JComponent)center;
		designBody = body;
		selectionOverlay = new SelectionOverlay(body, handler, controller, registry);
		// the overlay follows the fields itself, the other elements tell it when their bounds change
		for (Component c : body.getComponents())
		{
			if (!(c instanceof IDisplay)) c.addComponentListener(new BoundsTrackingListener(selectionOverlay));
		}
		designLayer = new JLayeredPane()
		{
			@Override
			public void doLayout()
			{
				for (Component c : getComponents())
					c.setBounds(0, 0, getWidth(), getHeight());
			}
		};
		remove(body);
		designLayer.add(body, JLayeredPane.DEFAULT_LAYER);
		designLayer.add(selectionOverlay, JLayeredPane.DRAG_LAYER);
		add(designLayer, BorderLayout.CENTER);
		revalidate();
		repaint();
		controller.getApplication().invokeLater(new FocusRequestTask(this, selectionOverlay));
		return true;
	}

	public boolean isDesignMode()
	{
		return selectionOverlay != null;
	}

	public FormController getController()
	{
		return controller;
	}

	public void setComponentVisible(boolean visible)
	{
		setVisible(visible);
	}

	public FormUndoManager getUndoManager()
	{
		return controller.getUndoManager();
	}

	/**
	 * The size the form was designed with, when it has one (a form dialog is packed to it).
	 */
	@Override
	public java.awt.Dimension getPreferredSize()
	{
		java.awt.Dimension size = controller.getForm().getSize();
		return size != null ? new java.awt.Dimension(size) : super.getPreferredSize();
	}

	/**
	 * The first component of the form that can take the focus, the form itself when it holds none.
	 */
	public Component getFirstFocusableField()
	{
		Component c = findFocusable(this, true);
		return c != null ? c : this;
	}

	/**
	 * The last component of the form that can take the focus, the form itself when it holds none.
	 */
	public Component getLastFocusableField()
	{
		Component c = findFocusable(this, false);
		return c != null ? c : this;
	}

	private static Component findFocusable(Container container, boolean first)
	{
		int n = container.getComponentCount();
		for (int i = 0; i < n; i++)
		{
			Component c = container.getComponent(first ? i : n - 1 - i);
			if (!c.isVisible()) continue;
			if (c instanceof Container && ((Container)c).getComponentCount() > 0)
			{
				Component inner = findFocusable((Container)c, first);
				if (inner != null) return inner;
			}
			if (c.isFocusable() && c.isEnabled()) return c;
		}
		return null;
	}

	/**
	 * Focuses the first field (forward) or the last one.
	 */
	public void focusFirstOrLastField(boolean forward)
	{
		Component c = forward ? getFirstFocusableField() : getLastFocusableField();
		controller.getApplication().invokeLater(new ComponentFocusTask(this, c));
	}

	public void setTransferFocusBackwards(boolean backwards)
	{
		transferFocusBackwards = backwards;
	}

	public boolean isTransferFocusBackwards()
	{
		return transferFocusBackwards;
	}
}
