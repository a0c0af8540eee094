package com.pritalia.j2db.dataui;

import com.pritalia.j2db.dataprocessing.FoundSet;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * Shows the related records of a record as rows; the selected row is the foundset's selected record, and releasing the mouse in it saves the
 * edited records. Ctrl-Tab (with Shift backwards) moves the focus out of the portal.
 */
public class PortalComponent extends JScrollPane
{
	private final FoundSet foundSet;
	private final JTable table;
	private boolean transferFocusBackwards;

	public PortalComponent(FoundSet foundSet)
	{
		this.foundSet = foundSet;
		table = new JTable(foundSet);
		table.setSelectionModel(foundSet.getSelectionModel());
		table.addMouseListener(new PortalMouseListener(this));
		Action forward = new PortalFocusTraversalAction(this, false);
		Action backward = new PortalFocusTraversalAction(this, true);
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_DOWN_MASK), forward);
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), backward);
		table.getActionMap().put(forward, forward);
		table.getActionMap().put(backward, backward);
		setViewportView(table);
		setFocusCycleRoot(true);
	}

	public JTable getTable()
	{
		return table;
	}

	public FoundSet getFoundSet()
	{
		return foundSet;
	}

	void setTransferFocusBackwards(boolean backwards)
	{
		transferFocusBackwards = backwards;
	}

	/**
	 * Whether the focus last left the portal backwards.
	 */
	public boolean isTransferFocusBackwards()
	{
		return transferFocusBackwards;
	}

	static FoundSet _access$000(PortalComponent portal)
	{
		return portal.foundSet;
	}
}
