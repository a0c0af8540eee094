package com.pritalia.j2db;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JPanel;

/**
 * The Swing user interface of a form: the panel a form window shows for a form controller.
 */
public class SwingForm extends JPanel implements IFormUIInternal
{
	private final FormController controller;
	private boolean transferFocusBackwards;

	public SwingForm(FormController controller)
	{
		super(new BorderLayout());
		this.controller = controller;
		setName(controller.getName());
		setFocusable(true);
		setFocusCycleRoot(true);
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
