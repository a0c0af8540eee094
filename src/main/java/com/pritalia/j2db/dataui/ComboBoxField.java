/*
 * A combo box over a value list whose value is the real element at the selected item's position.
 * setComponentEnabled, setTypeable and setReadOnly all feed one EnabledStateManager. A
 * DataEditListener is added lazily as an item listener, and it is suspended while code sets the
 * selection so that only user picks are reported. An invalid value puts the old value back.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.dataprocessing.IDisplayData;
import com.pritalia.j2db.dataprocessing.IEditListener;
import com.pritalia.j2db.dataprocessing.IValueList;
import com.pritalia.j2db.ui.ILabel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * A combo box that shows a value list and stores the real value of the picked item in its data provider of the selected record. Its popup is
 * widened to its longest item; typing in an editable combo hides the popup.
 */
public class ComboBoxField extends JComboBox implements IDisplayData
{
	protected final IApplication application;
	final EventExecutor eventExecutor = new EventExecutor();
	final List<ILabel> labels = new ArrayList<ILabel>();
	private final IValueList valueList;
	private final EnabledStateManager enabledState;
	private DataEditListener editListener;
	private String dataProviderID;
	private boolean readOnly;
	private boolean valueValid = true;

	public ComboBoxField(IApplication application, IValueList valueList)
	{
		super(valueList);
		this.application = application;
		this.valueList = valueList;
		addPopupMenuListener(new ComboPopupListener(this));
		addMouseListener(new ComboPopupMouseHandler(this));
		Component editor = getEditor().getEditorComponent();
		editor.addFocusListener(new PopupFocusListener(this));
		// Only a text editor has a document, so other editors get no listener, and getDocument
		// returns null for them.
		if (editor instanceof JTextComponent) ((JTextComponent)editor).getDocument().addDocumentListener(new PopupHideOnEditListener(this));
		enabledState = new EnabledStateManager(new EnabledStateHandler(this));
	}

	public EventExecutor getEventExecutor()
	{
		return eventExecutor;
	}

	/**
	 * Moves the focus to the combo once the events queued now are handled.
	 */
	public void requestFocusLater()
	{
		SwingUtilities.invokeLater(new EditorFocusRunnable(this));
	}

	public void addLabelFor(ILabel label)
	{
		labels.add(label);
	}

	/**
	 * Typing in the combo (its editor) is allowed or not.
	 */
	void updateEditable(boolean editable)
	{
		setEditable(editable);
	}

	public void setComponentEnabled(boolean enabled)
	{
		enabledState.setActive(enabled);
	}

	public void setTypeable(boolean typeable)
	{
		enabledState.setFocused(typeable);
	}

	public String getDataProviderID()
	{
		return dataProviderID;
	}

	public void setDataProviderID(String dataProviderID)
	{
		this.dataProviderID = dataProviderID;
	}

	public Object getValueObject()
	{
		// The value list maps shown items to real values by position, so the selected index picks
		// the real value.
		return valueList.getRealElementAt(getSelectedIndex());
	}

	public void setValueObject(Object value)
	{
		// Suspended so that the item events from this selection are not reported as a user edit;
		// the finally resumes it even if the selection throws.
		if (editListener != null) editListener.updateSuspend(true);
		try
		{
			setSelectedIndex(valueList.realValueIndexOf(value));
		}
		finally
		{
			if (editListener != null) editListener.updateSuspend(false);
		}
	}

	public boolean needEditListner()
	{
		return true;
	}

	public void addEditListener(IEditListener listener)
	{
		// Made and registered once, so repeated calls only swap the target listener and never add
		// a second item listener.
		if (editListener == null)
		{
			editListener = new DataEditListener(this);
			addItemListener(editListener);
		}
		editListener.setEditListener(listener);
	}

	public Document getDocument()
	{
		Component editor = getEditor().getEditorComponent();
		return editor instanceof JTextComponent ? ((JTextComponent)editor).getDocument() : null;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
		// The flag answers isReadOnly, while the lock goes to the shared state manager along with
		// enabled and typeable.
		enabledState.setLocked(readOnly);
	}

	public boolean isValueValid()
	{
		return valueValid;
	}

	public void setValueValid(boolean valid, Object oldValue)
	{
		valueValid = valid;
		// Reverting goes through setValueObject, so the edit listener is suspended and the
		// restored value is not reported as a new edit.
		if (!valid) setValueObject(oldValue);
	}

	public String getFormat()
	{
		return null;
	}

	public void notifyLastNewValueWasChange(Object oldValue, Object newValue)
	{
		setValueValid(true, oldValue);
	}

	public boolean stopUIEditing(boolean looseFocus)
	{
		// The popup is closed only when focus leaves, and true is always returned, so a combo
		// never holds up the end of editing.
		if (looseFocus && isPopupVisible()) hidePopup();
		return true;
	}
}
