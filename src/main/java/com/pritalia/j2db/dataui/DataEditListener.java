/*
 * Turns Swing focus, document, item, action, property-change and drag events on one display
 * component into startEdit and commitEdit calls on an IEditListener. Document events only mark the
 * field dirty. Commits happen on focus loss when commitOnFocusLost is set, on action or property
 * events, and through commitIfDirty and forceCommit. A suspend counter, raised and lowered through
 * updateSuspend, makes most handlers return early; setEditEnabled(false) fixes it at 1.
 * setEditListener must be called before any event that starts or commits.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.ModeManager;
import com.pritalia.j2db.component.ComponentFactory;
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

/**
 * Edit listener for display data components.
 */

public class DataEditListener implements FocusListener, PropertyChangeListener, ItemListener, ActionListener, DocumentListener, DropTargetListener
{
	private final IDisplayData displayData;
	/**
	 * When true, focusLost commits pending typing, and commitIfDirty commits only while dirty.
	 */
	private final boolean commitOnFocusLost;
	private IEditListener editListener;	
	/**
	 * Nesting count from updateSuspend; any nonzero value counts as suspended.
	 */
	private int suspendDepth;
	/**
	 * Set by document events and cleared by commits or clearDirty.
	 */
	private boolean dirty;
	private boolean editEnabled = true;
		
	public DataEditListener(IDisplayData dp)
	{	
		this(dp, false);
	}

	/** Clear the dirty state of this field.
	 */
	public void clearDirty()
	{
		dirty = false;
	}
	
	public DataEditListener(IDisplayData dp, boolean commitOnFocusLost)
	{	
		displayData = dp;
		this.commitOnFocusLost = commitOnFocusLost;
		suspendDepth = 0;
		dirty = false;
	}

	public void setEditListener(IEditListener listener)
	{
		editListener = listener;
	}
	
	public IEditListener getEditListener()
	{
		return editListener;
	}

	public void focusGained(FocusEvent e)
	{		
		// Skips components not yet in a root pane (unless the external flag is set), disabled
		// components and read-only IDisplay fields; displayData must be a JComponent for these
		// casts.
		if (SwingUtilities.getRootPane((JComponent)displayData)==null && !ComponentFactory.calledFromExternal) return;

		if (!((JComponent)displayData).isEnabled()) return;

		if (displayData instanceof IDisplay && displayData.isReadOnly()) return;

		editListener.startEdit(displayData);		
	}

	public void focusLost(FocusEvent e)
	{
		if (!isSuspended() && commitOnFocusLost && dirty)
		{
			dirty = false;
			editListener.commitEdit(displayData);
		}
	}

	public void propertyChange(java.beans.PropertyChangeEvent e)
	{
		if (isSuspended()) return;

		editListener.commitEdit(displayData);
		dirty = false;
	}

	public void itemStateChanged(ItemEvent e)
	{
		// A combo box fires DESELECTED for the old item and SELECTED for the new one, so ignoring
		// DESELECTED commits once per change.
		if (e.getSource() instanceof JComboBox && e.getStateChange() == ItemEvent.DESELECTED) return;
		if (isSuspended()) return;

		editListener.startEdit(displayData);
		editListener.commitEdit(displayData);
	}

	public void actionPerformed(ActionEvent e)
	{
		if (isSuspended()) return;

		editListener.commitEdit(displayData);
		dirty = false;
	}

	public void updateSuspend(boolean suspend)
	{
		// While edits are disabled, both directions are ignored, so the depth stays at the 1 set
		// by setEditEnabled.
		if (!editEnabled) return;

		if (suspend)
		{
			suspendDepth++;
			if (!ComponentFactory.calledFromExternal) return;
		}

		suspendDepth--;
	}

	public boolean isSuspended()
	{
		return suspendDepth != 0;
	}

	public void changedUpdate(DocumentEvent e)
	{
		if (isSuspended()) return;

		dirty = true;
	}

	public void insertUpdate(DocumentEvent e)
	{
		if (isSuspended()) return;

		dirty = true;
	}

	public void removeUpdate(DocumentEvent e)
	{
		if (isSuspended()) return;

		dirty = true;
	}

	public void forceCommit()
	{		
		if (isSuspended()) return;
		editListener.startEdit(displayData);
		editListener.commitEdit(displayData);
	}	

	public void commitIfDirty()
	{
		// When commitOnFocusLost is false, the dirty flag does not gate the commit, so one always
		// happens.
		if (commitOnFocusLost && !dirty)
		{
			return;
		}
		dirty = false;		
		editListener.startEdit(displayData);
		editListener.commitEdit(displayData);		
	}

	public void setEditEnabled(boolean state)
	{
		editEnabled = state;
		if(!editEnabled)
		{
			suspendDepth = 1;
			if (!ComponentFactory.calledFromExternal) return;
		}

		suspendDepth = 0;
	}

	public boolean isEditEnabled()
	{
		return editEnabled;
	}

	/**
	 * Values are validated (a value list takes only its own) but in find mode, where a field takes search criteria.
	 */
	public boolean getValidationEnabled()
	{
		// Only a DataField exposes its application; other displays, or a null application, always
		// validate.
		IApplication application = displayData instanceof DataField ? ((DataField)displayData).application : null;
		return application == null || application.getModeManager().getMode() != ModeManager.FIND_MODE;
	}
	
	public void startEdit()
	{
		editListener.startEdit(displayData);
	}

	
	/* ---------- drop target listener methods --------- */

	public void dragEnter(DropTargetDragEvent dtde)
	{
		// Starts an edit only for a component inside a root pane, as focusGained does, but without
		// the enabled and read-only checks.
		if (SwingUtilities.getRootPane((JComponent)displayData)!=null || ComponentFactory.calledFromExternal)
		{
			startEdit();
		}
	}

    public void dragExit(DropTargetEvent dte) {}
    
    public void dragOver(DropTargetDragEvent dtde) {}

    public void drop(DropTargetDropEvent dtde) {}

    public void dropActionChanged(DropTargetDragEvent dtde) {}
}
