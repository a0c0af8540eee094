/*
 * Routes Swing focus, property, item, action, document and drag events from one IDisplayData
 * component to its IEditListener as startEdit and commitEdit calls. Document events only mark the
 * handler dirty. Focus loss commits pending text when commitOnFocusLost is set, while property
 * changes, item changes and Enter-key actions commit directly. A suspend counter mutes most events
 * while it is non-zero, and setEnabled(false) holds it at 1. setEditListener must be called before
 * events arrive, because the handlers call the listener without a null check.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.dataprocessing.IDisplay;
import com.pritalia.j2db.dataprocessing.IDisplayData;
import com.pritalia.j2db.dataprocessing.IEditListener;

import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class EditCommitHandler implements FocusListener, PropertyChangeListener, ItemListener, ActionListener, DocumentListener, DropTargetListener
{
	private final IDisplayData display;
	private boolean enabled = true;
	/**
	 * Nesting depth of updateSuspended calls; isSuspended treats any non-zero value as suspended.
	 */
	private int suspendCount;
	private final boolean commitOnFocusLost;
	/**
	 * Set by document edits and cleared on the commit paths, so focusLost and commitIfDirty can
	 * tell whether text changed since the last commit.
	 */
	private boolean dirty;
	private IEditListener editListener;

	public EditCommitHandler(IDisplayData display)
	{
		this(display, false);
	}

	public void clearDirty()
	{
		dirty = false;
	}

	public EditCommitHandler(IDisplayData display, boolean commitOnFocusLost)
	{
		this.display = display;
		this.commitOnFocusLost = commitOnFocusLost;
		suspendCount = 0;
		dirty = false;
	}

	public void setEditListener(IEditListener el)
	{
		editListener = el;
	}

	public IEditListener getEditListener()
	{
		return editListener;
	}

	public void focusGained(FocusEvent arg0)
	{
		// display is cast to JComponent here and in dragEnter, so it must be a Swing component;
		// one not yet placed under a root pane starts no edit.
		if (SwingUtilities.getRootPane((JComponent)display) != null || DebugFlags.debug)
		{
			if (((JComponent)display).isEnabled())
			{
				// A read-only display gets no startEdit on focus.
				if (display instanceof IDisplay && ((IDisplay)display).isReadOnly())
				{
					return;
				}
				editListener.startEdit(display);
			}
		}
	}


	public void focusLost(FocusEvent e)
	{
		if (!isSuspended() && commitOnFocusLost && dirty)
		{
			dirty = false;
			editListener.commitEdit(display);
		}
	}

	public void propertyChange(PropertyChangeEvent arg0)
	{
		if (!isSuspended())
		{
			editListener.commitEdit(display);
			dirty = false;
		}
	}


	public void itemStateChanged(ItemEvent e)
	{
		// A combo box fires DESELECTED for the old item and SELECTED for the new one; skipping the
		// first keeps one selection change to a single commit.
		if ((e.getSource() instanceof JComboBox) && e.getStateChange() == ItemEvent.DESELECTED) return; // ignore deselect event
		if (!isSuspended())
		{
			editListener.startEdit(display);
			editListener.commitEdit(display);
		}
	}

	/**
	 * Textfield press enter 
	 */
	public void actionPerformed(ActionEvent arg0)
	{
		if (!isSuspended())
		{
			editListener.commitEdit(display);
			dirty = false;
		}
	}

	/**
	 * Calls nest: two calls with true and one with false leave the count at 1, which is still
	 * suspended. While disabled, calls are ignored so the count stays at the value set by
	 * setEnabled.
	 */
	public void updateSuspended(boolean state)
	{
		if (enabled)
		{
			if (state)
			{
				suspendCount++;
				if (!DebugFlags.debug) return;
			}
			suspendCount--;
		}
	}

	public boolean isSuspended()
	{
		return suspendCount != 0;
	}

	public void changedUpdate(DocumentEvent arg0)
	{
		if (!isSuspended())
		{
			dirty = true;
		}
	}

	public void insertUpdate(DocumentEvent arg0)
	{
		if (!isSuspended())
		{
			dirty = true;
		}
	}

	public void removeUpdate(DocumentEvent arg0)
	{
		if (!isSuspended())
		{
			dirty = true;
		}
	}

	public void commitEdit()
	{
		if (!isSuspended())
		{
			editListener.startEdit(display);
			editListener.commitEdit(display);
		}
	}

	public void commitIfDirty()
	{
		// With commitOnFocusLost set and nothing typed, it returns early. In every other case it
		// commits without checking isSuspended, which differs from commitEdit.
		if (commitOnFocusLost && !dirty)
		{
			return;
		}
		dirty = false;
		editListener.startEdit(display);
		editListener.commitEdit(display);
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		if (!this.enabled)
		{
			// Disabling holds the count at 1 so isSuspended is true; enabling resets it to 0 and
			// discards any outstanding nesting.
			suspendCount = 1;
			if (!DebugFlags.debug) return;
		}
		suspendCount = 0;
	}

	public boolean isEnabled2()
	{
		return enabled;
	}

	public void startEdit()
	{
		editListener.startEdit(display);
	}

	public void dragEnter(DropTargetDragEvent dtde)
	{
		if (SwingUtilities.getRootPane((JComponent)display) != null || DebugFlags.debug)
		{
			startEdit();
		}
	}

	public void dragExit(DropTargetEvent dte)
	{
	}

	public void dragOver(DropTargetDragEvent dtde)
	{
	}

	public void drop(DropTargetDropEvent dtde)
	{
	}

	public void dropActionChanged(DropTargetDragEvent dtde)
	{
	}

}
