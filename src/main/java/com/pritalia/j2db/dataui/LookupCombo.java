package com.pritalia.j2db.dataui;

import com.pritalia.j2db.dataprocessing.IValueList;
import com.pritalia.j2db.ui.ILabel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * A typeable combo that looks values up in a value list; typing hides its popup, and it enables its labels with itself.
 */
public class LookupCombo extends JComboBox
{
	private final List<ILabel> labels = new ArrayList<ILabel>();
	private final EnabledListener enabledController = new LookupEnabledController(this);

	public LookupCombo(IValueList valueList)
	{
		super(valueList);
		setEditable(true);
		Component editor = getEditor().getEditorComponent();
		if (editor instanceof JTextComponent) ((JTextComponent)editor).getDocument().addDocumentListener(new LookupPopupHider(this));
	}

	/**
	 * Moves the focus to the combo once the events queued now are handled.
	 */
	public void requestFocusLater()
	{
		SwingUtilities.invokeLater(new LookupFocusTask(this));
	}

	public void addLabelFor(ILabel label)
	{
		labels.add(label);
	}

	public void setComponentEnabled(boolean enabled)
	{
		enabledController.setEnabled(enabled);
		enabledController.setLabelsEnabled(enabled);
	}

	/**
	 * Read-only: the value can still be picked from the popup, not typed.
	 */
	public void setReadOnly(boolean readOnly)
	{
		enabledController.setInnerEnabled(!readOnly);
	}

	static void _access$000(LookupCombo owner, boolean enabled)
	{
		owner.getEditor().getEditorComponent().setEnabled(enabled);
	}

	static List<ILabel> _access$100(LookupCombo owner)
	{
		return owner.labels;
	}
}
