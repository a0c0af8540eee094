package com.pritalia.j2db.dataui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A panel around an editor whose popup trigger runs its right-click command (the form's context menu); the focus it gets goes to the editor.
 */
public class ContextMenuComponent extends JPanel
{
	final EventExecutor contextMenuSupport = new EventExecutor();
	final Component editor;

	public ContextMenuComponent(Component editor)
	{
		super(new BorderLayout());
		this.editor = editor;
		add(editor, BorderLayout.CENTER);
		addMouseListener(new PopupTriggerListener(this));
	}

	/**
	 * Moves the focus to the editor once the events queued now are handled.
	 */
	public void requestFocusLater()
	{
		SwingUtilities.invokeLater(new FocusRequestDelegateRunnable(this));
	}

	/**
	 * Moves the focus to this panel once the events queued now are handled.
	 */
	public void requestOwnFocusLater()
	{
		SwingUtilities.invokeLater(new FocusRequestRunnable(this));
	}

	public EventExecutor getContextMenuSupport()
	{
		return contextMenuSupport;
	}
}
